/*
 * Builds the ZooKeeper paths that are read, each taken straight from Kafka's ZkUtils, ZKGroupDirs
 * or ZKGroupTopicDirs or formed by appending a broker, consumer or partition id to one of them. It
 * holds no state. Every member is either a constant or a pure string function, so the paths stay
 * in step with Kafka's own helpers.
 */
package nl.solrinor.kafka.dao.zookeeper

import kafka.utils.{ZKGroupDirs, ZKGroupTopicDirs, ZkUtils}

/**
 * Kafka 0.8.2's ZooKeeper layout, as KafkaZkClient reads it.
 */
object KafkaZkPaths {

  val brokerIdsPath = ZkUtils.BrokerIdsPath

  /**
   * Broker 0 gives brokerIdsPath followed by /0.
   */
  def brokerPath(brokerId: Int): String = s"$brokerIdsPath/$brokerId"

  val brokerTopicsPath = ZkUtils.BrokerTopicsPath

  def brokerTopicPath(topicName: String): String = ZkUtils.getTopicPath(topicName)

  def brokerTopicPartitionsPath(topicName: String): String = ZkUtils.getTopicPartitionsPath(topicName)

  def brokerTopicPartitionStatePath(topicName: String, partitionId: Int): String =
    ZkUtils.getTopicPartitionLeaderAndIsrPath(topicName, partitionId)

  def topicConfigPath(topicName: String): String = ZkUtils.getTopicConfigPath(topicName)

  val controllerPath = ZkUtils.ControllerPath

  val controllerEpochPath = ZkUtils.ControllerEpochPath

  val baseConsumerPath = ZkUtils.ConsumersPath

  def consumerGroupConsumerIdsPath(consumerGroupId: String): String = new ZKGroupDirs(consumerGroupId).consumerRegistryDir

  def consumerGroupConsumerPath(consumerGroupId: String, consumerId: String): String =
    s"${consumerGroupConsumerIdsPath(consumerGroupId)}/$consumerId"

  /**
   * The group directory plus /owners: the parent of the per-topic owner directories that
   * consumerOwnerTopicPath returns.
   */
  def consumerOwnerPath(consumerGroupId: String): String = s"${new ZKGroupDirs(consumerGroupId).consumerGroupDir}/owners"

  def consumerOwnerTopicPath(consumerGroupId: String, topicName: String): String =
    new ZKGroupTopicDirs(consumerGroupId, topicName).consumerOwnerDir

  def consumerOwnerPartitionPath(consumerGroupId: String, topicName: String, partitionId: Int): String =
    ZkUtils.getConsumerPartitionOwnerPath(consumerGroupId, topicName, partitionId)

  /**
   * One node per partition under the group's per-topic offset directory. Its data is the committed
   * offset as text, as TestCluster writes "1" for g1's logs.app partition 0.
   */
  def consumerOffsetPath(consumerGroupId: String, topicName: String, partitionId: Int): String =
    s"${new ZKGroupTopicDirs(consumerGroupId, topicName).consumerOffsetDir}/$partitionId"
}
