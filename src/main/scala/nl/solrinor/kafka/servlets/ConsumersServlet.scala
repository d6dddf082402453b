/*
 * Serves a GET on the root path that lists one record per partition for every consumer group found
 * in ZooKeeper, giving its committed offset, log end, lag and owner. Partitions come from
 * ZooKeeper, walking group, then topic, then partition id. Offsets come from the Kafka client in
 * one call per group, owners from ZooKeeper, and log ends from one high-water-mark query per
 * partition. A missing value becomes -1 or "unknown" instead of failing the request.
 */
package nl.solrinor.kafka.servlets

import kafka.common.TopicAndPartition
import nl.solrinor.kafka.dao.kafka.KafkaClient
import nl.solrinor.kafka.dao.zookeeper.KafkaZkClient
import nl.solrinor.kafka.entities.ConsumerDetails
import org.scalatra.ScalatraServlet

class ConsumersServlet(zkClient: KafkaZkClient) extends ScalatraServlet with JsonServlet {

  /**
   * Built once from the same ZooKeeper client and shared by every request.
   */
  val kafkaClient = new KafkaClient(zkClient)

  get("/") {
    val consumerGroupIds = zkClient.getAllConsumerGroupsIds
    consumerGroupIds.flatMap(consumerGroupId => {
      val topics = zkClient.getConsumerGroupTopicNames(consumerGroupId)

      val topicAndPartitions = topics.flatMap(topic => {
        val partitionIds = zkClient.getConsumerGroupPartitionIds(consumerGroupId, topic)
        partitionIds.map(partitionId => {
          TopicAndPartition(topic, partitionId)
        })
      })

      // All of the group's partitions are passed in a single call.
      val partitionOffsets = kafkaClient.getPartitionOffsets(consumerGroupId, topicAndPartitions)
      val partitionOwners = getPartitionOwners(consumerGroupId, topicAndPartitions)
      val partitionLogSizes = getPartitionLogSizes(topicAndPartitions)

      topicAndPartitions.map(topicAndPartition => {
        val topicName = topicAndPartition.topic
        val partitionId = topicAndPartition.partition

        val owner = partitionOwners.getOrElse(topicAndPartition, "unknown")
        val offset = partitionOffsets.getOrElse(topicAndPartition, -1L)
        val logEndOffset = partitionLogSizes.getOrElse(topicAndPartition, -1L)
        // -1 marks an unknown offset; the lag is then unknown as well
        val lag = (offset != -1L && logEndOffset != -1) match {
          // For example, an offset of 90 and a log end of 100 give a lag of 10.
          case true => logEndOffset - offset
          case false => -1L
        }
        ConsumerDetails(consumerGroupId, topicName, partitionId, offset, logEndOffset, lag, owner)
      })
    })
  }

  /**
   * Partitions with no owner in ZooKeeper get no entry, so the handler reports them as "unknown".
   */
  private def getPartitionOwners(consumerGroupId: String, topicPartitions: Seq[TopicAndPartition]): Map[TopicAndPartition, String] = {
    topicPartitions.flatMap(topicAndPartition => {
      zkClient.getConsumerOwner(consumerGroupId, topicAndPartition.topic, topicAndPartition.partition) match {
        case Some(owner) => Some((topicAndPartition, owner))
        case None => None
      }
    }).toMap
  }

  private def getPartitionLogSizes(topicPartitions: Seq[TopicAndPartition]): Map[TopicAndPartition, Long] = {
    topicPartitions.map(topicPartition => {
      // The high-water mark serves as the log end offset.
      val hwm = kafkaClient.getPartitionHighWaterMarkOffset(topicPartition.topic, topicPartition.partition)
      (topicPartition, hwm)
    }).toMap
  }
}
