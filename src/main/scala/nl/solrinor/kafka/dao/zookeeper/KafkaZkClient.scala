/*
 * Reads Kafka cluster metadata (brokers, topics, partitions, controller, consumer groups and
 * offsets) from ZooKeeper through a Curator client, and parses JSON nodes into case classes with
 * json4s. Each public getter builds a node path with KafkaZkPaths and reads it through one of two
 * private helpers. Those helpers turn any read failure into a logged warning and an empty Seq or
 * None. The Curator client has to be started with start before getters can return data, and close
 * shuts down both this client and the separate ZkClient.
 */
package nl.solrinor.kafka.dao.zookeeper

import java.io.UnsupportedEncodingException

import grizzled.slf4j.Logging
import kafka.controller.KafkaController
import kafka.utils.ZKStringSerializer
import org.I0Itec.zkclient.ZkClient
import org.apache.curator.RetryPolicy
import org.apache.curator.framework.{CuratorFrameworkFactory, CuratorFramework}
import org.apache.curator.retry.ExponentialBackoffRetry
import org.json4s.jackson.Serialization
import org.json4s.NoTypeHints
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

class KafkaZkClient(
                    zkConnect: String,
                    connectionTimeoutMs: Int = 30000,
                    sessionTimeoutMs: Int = 30000,
                    retryPolicy: RetryPolicy = new ExponentialBackoffRetry(1000, 3)
                    ) extends Logging {

  /**
   * Implicit formats picked up by every Serialization.read call below; with NoTypeHints the JSON
   * carries no class hints, so fields are matched by name only.
   */
  implicit val formats = Serialization.formats(NoTypeHints)

  private val client: CuratorFramework = {
    CuratorFrameworkFactory.builder()
      .connectString(zkConnect)
      .retryPolicy(retryPolicy)
      .connectionTimeoutMs(connectionTimeoutMs)
      .sessionTimeoutMs(sessionTimeoutMs)
      .build()
  }

  /**
   * A second ZooKeeper connection, public and separate from the Curator client; no getter in this
   * class uses it, but close releases it too.
   */
  val kafkaInternalClient = new ZkClient(zkConnect, sessionTimeoutMs, connectionTimeoutMs, ZKStringSerializer)

  def start(): Unit = client.start()
  
  def close(): Unit = {
    client.close()
    kafkaInternalClient.close()
  }

  /**
   * The toInt conversion runs outside the helper's Try, so a non-numeric child name throws
   * NumberFormatException to the caller instead of being skipped.
   */
  def getAllBrokerIds(): Seq[Int] = getChildrenForPath(KafkaZkPaths.brokerIdsPath).map(_.toInt)

  def getBroker(brokerId: Int): Option[Broker] = {
    for (json <- getDataForPath(KafkaZkPaths.brokerPath(brokerId)))
      yield Serialization.read[Broker](json)
  }

  def getAllTopicNames(): Seq[String] = getChildrenForPath(KafkaZkPaths.brokerTopicsPath)

  def getAllTopicPartitions(topicName: String): Seq[Int] = getChildrenForPath(KafkaZkPaths.brokerTopicPartitionsPath(topicName)).map(_.toInt)

  /**
   * Takes partition ids from a Topic already fetched, so it makes no ZooKeeper read; keys such as
   * "0" and "1" become 0 and 1, in the map's key order.
   */
  def getAllTopicPartitions(topic: Topic): Seq[Int] = topic.partitions.keys.map(_.toInt).toSeq

  def getTopic(topicName: String): Option[Topic] = {
    for (json <- getDataForPath(KafkaZkPaths.brokerTopicPath(topicName)))
      yield Serialization.read[Topic](json)
  }

  def getTopicPartitionState(topicName: String, partitionId: Int): Option[TopicPartitionState] = {
    for (json <- getDataForPath(KafkaZkPaths.brokerTopicPartitionStatePath(topicName, partitionId)))
      yield Serialization.read[TopicPartitionState](json)
  }

  /**
   * An absent or unreadable topic node gives Nil, which looks the same as a topic that lacks the
   * partition.
   */
  def getTopicPartitionReplicas(topicName: String, partitionId: Int): Seq[Int] = getTopic(topicName) match {
    case Some(topic) => getTopicPartitionReplicas(topic, partitionId)
    case None => Nil
  }

  /**
   * Partition keys are strings, so partitionId 3 is looked up as "3"; an unknown id gives Nil.
   */
  def getTopicPartitionReplicas(topic: Topic, partitionId: Int): Seq[Int] = topic.partitions.getOrElse(partitionId.toString, Nil)

  def getTopicConfig(topicName: String): Option[TopicConfig] = {
    for (json <- getDataForPath(KafkaZkPaths.topicConfigPath(topicName)))
      yield Serialization.read[TopicConfig](json)
  }

  /**
   * Exceptions from parseControllerId are not caught here, unlike read failures, which give None.
   */
  def getControllerBrokerId(): Option[Int] = getDataForPath(KafkaZkPaths.controllerPath).map(KafkaController.parseControllerId)

  def getControllerEpoch(): Option[Int] = getDataForPath(KafkaZkPaths.controllerEpochPath).map(_.toInt)

  def getAllConsumerGroupsIds(): Seq[String] = getChildrenForPath(KafkaZkPaths.baseConsumerPath)

  def getAllConsumerGroupConsumerIds(consumerGroupId: String): Seq[String] = getChildrenForPath(KafkaZkPaths.consumerGroupConsumerIdsPath(consumerGroupId))

  def getConsumerGroupConsumer(consumerGroupId: String, consumerId: String): Option[Consumer] = {
    for (json <- getDataForPath(KafkaZkPaths.consumerGroupConsumerPath(consumerGroupId, consumerId)))
      yield Serialization.read[Consumer](json)
  }

  def getConsumerGroupTopicNames(consumerGroupId: String): Seq[String] = getChildrenForPath(KafkaZkPaths.consumerOwnerPath(consumerGroupId))

  def getConsumerGroupPartitionIds(consumerGroupId: String, topicName: String): Seq[Int] = getChildrenForPath(KafkaZkPaths.consumerOwnerTopicPath(consumerGroupId, topicName)).map(_.toInt)

  def getConsumerOwner(consumerGroupId: String, topicName: String, partitionId: Int): Option[String] = getDataForPath(KafkaZkPaths.consumerOwnerPartitionPath(consumerGroupId, topicName, partitionId))

  def getConsumerOffset(consumerGroupId: String, topicName: String, partitionId: Int): Option[Long] = getDataForPath(KafkaZkPaths.consumerOffsetPath(consumerGroupId, topicName, partitionId)).map(_.toLong)

  /**
   * The Try covers both the ZooKeeper call and the Java-to-Scala conversion; a missing node is
   * logged and becomes an empty Seq, so callers cannot tell "no node" from "no children".
   */
  private def getChildrenForPath(path: String): Seq[String] = Try(client.getChildren.forPath(path).asScala) match {
    case Success(data) => data
    case Failure(ex) =>
      warn(ex.getMessage)
      Seq()
  }

  /**
   * Decoding is inside the Try as well, so any read or decode failure is logged and gives None
   * rather than throwing.
   */
  private def getDataForPath(path: String): Option[String] = Try(asString(client.getData.forPath(path))) match {
    case Success(data) => Some(data)
    case Failure(ex) =>
      warn(ex.getMessage)
      None
  }

  @throws(classOf[UnsupportedEncodingException])
  private def asBytes(data: String): Array[Byte] = data.getBytes("UTF-8")

  @throws(classOf[UnsupportedEncodingException])
  private def asString(data: Array[Byte]): String = new String(data, "UTF-8")

}
