package nl.solrinor.kafka.dao.kafka

import grizzled.slf4j.Logging
import kafka.api.{OffsetFetchRequest, OffsetFetchResponse, OffsetRequest, Request}
import kafka.client.ClientUtils
import kafka.common.{ErrorMapping, TopicAndPartition}
import kafka.consumer.{ConsumerConfig, SimpleConsumer}
import kafka.utils.ZkUtils
import nl.solrinor.kafka.dao.zookeeper.KafkaZkClient
import scala.util.{Failure, Success, Try}

/**
 * Asks the brokers of the cluster that zkClient points at, with Kafka 0.8.2's own client classes.
 */
class KafkaClient(zkClient: KafkaZkClient) extends Logging {

  private val clientId = "kafka-zk-rest"

  /**
   * The group's committed offsets, read by a broker from ZooKeeper (request version 0). A partition
   * with no committed offset or an error gets no entry, as does every partition when the request
   * fails.
   */
  def getPartitionOffsets(consumerGroupId: String, topicAndPartitions: Seq[TopicAndPartition]): Map[TopicAndPartition, Long] = Try {
    val channel = ClientUtils.channelToAnyBroker(zkClient.kafkaInternalClient)
    try {
      channel.send(OffsetFetchRequest(consumerGroupId, topicAndPartitions, versionId = 0, clientId = clientId))
      OffsetFetchResponse.readFrom(channel.receive().buffer).requestInfo
    } finally {
      channel.disconnect()
    }
  } match {
    case Success(offsets) => offsets.collect { case (tp, offset) if offset.error == ErrorMapping.NoError => (tp, offset.offset) }
    case Failure(ex) =>
      warn(ex.getMessage)
      Map()
  }

  /**
   * The log end offset the partition's leader reports, or -1 when there is no leader or it can't
   * be asked.
   */
  def getPartitionHighWaterMarkOffset(topic: String, partition: Int): Long = Try {
    val zk = zkClient.kafkaInternalClient
    val leader = ZkUtils.getLeaderForPartition(zk, topic, partition).flatMap(ZkUtils.getBrokerInfo(zk, _)).get
    val consumer = new SimpleConsumer(leader.host, leader.port, 10000, ConsumerConfig.SocketBufferSize, clientId)
    try {
      consumer.earliestOrLatestOffset(TopicAndPartition(topic, partition), OffsetRequest.LatestTime, Request.OrdinaryConsumerId)
    } finally {
      consumer.close()
    }
  } match {
    case Success(offset) => offset
    case Failure(ex) =>
      warn(ex.getMessage)
      -1L
  }
}
