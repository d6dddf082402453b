/*
 * Answers a GET on the servlet's root by reading every topic from ZooKeeper through KafkaZkClient.
 * For each topic it returns, keyed by topic name, the topic's partitions with their replicas,
 * leader and isr, whether it is internal, and its config. Nothing is cached, so each request
 * repeats all the lookups.
 */
package nl.solrinor.kafka.servlets

import java.util.Properties

import kafka.api.LeaderAndIsr
import kafka.common.Topic.InternalTopics
import nl.solrinor.kafka.dao.zookeeper.{KafkaZkClient, TopicConfig}
import nl.solrinor.kafka.entities.{KafkaPartition, KafkaTopic}
import org.scalatra._

class TopicsServlet(zkClient: KafkaZkClient)
  extends ScalatraServlet
  with JsonServlet {

  get("/") {
    val topicNames = zkClient.getAllTopicNames()
    val topics = topicNames.map(topicName => (topicName, zkClient.getTopic(topicName)))
    val result = topics.map {
      case (topicName, topic) =>
        val isInternal = InternalTopics.contains(topicName)
        // The partition and replica lookups call topic.get, so each listed name must also resolve
        // through getTopic.
        val partitions = zkClient.getAllTopicPartitions(topic.get)
        val partitionStates = partitions.map(partition => (partition, zkClient.getTopicPartitionState(topicName, partition)))
        val kafkaPartitions = partitionStates.map {
          case (partition, state) =>
            val replicas = zkClient.getTopicPartitionReplicas(topic.get, partition).toList
            // Until a leader is elected there is no state: no leader and an empty isr.
            KafkaPartition(partition, replicas, state.map(_.leader).getOrElse(LeaderAndIsr.NoLeader), state.map(_.isr).getOrElse(Nil))
        }
        val topicConfig = zkClient.getTopicConfig(topicName)
        // A topic with no stored config gets an empty Properties, so every entry still carries a
        // config object.
        val topicProps = topicConfig.map(topicConfigToProperties).getOrElse(new Properties())
        (topicName, KafkaTopic(isInternal, kafkaPartitions.toList, topicProps))
    }
    result.toMap
  }

  /**
   * Puts each config entry into a new Properties, so it has exactly the entries of
   * topicConfig.config.
   */
  def topicConfigToProperties(topicConfig: TopicConfig): Properties = {
    val props = new Properties()
    for ((key, value) <- topicConfig.config) {
      props.put(key, value)
    }
    props
  }

}
