/*
 * Serves read-only HTTP GET routes whose paths mirror Kafka's ZooKeeper layout, each handing its
 * path parameters to one KafkaZkClient call and returning that call's result as the response. No
 * state is held between requests beyond the shared client, so routes can be called in any order.
 */
package nl.solrinor.kafka.servlets

import nl.solrinor.kafka.dao.zookeeper.KafkaZkClient
import org.scalatra.ScalatraServlet

/**
 * The client is injected at construction and shared by every request.
 */
class ZookeeperServlet(zkClient:KafkaZkClient) extends ScalatraServlet with JsonServlet {

  get("/brokers/ids") {
    zkClient.getAllBrokerIds()
  }

  get("/brokers/ids/:brokerId") {
    // params.as[Int] fails the request when the segment does not convert to Int, e.g.
    // /brokers/ids/abc, so the client is not called.
    val brokerId = params.as[Int]("brokerId")
    zkClient.getBroker(brokerId)
  }

  get("/brokers/topics") {
    zkClient.getAllTopicNames()
  }

  get("/brokers/topics/:topicName") {
    val topicName = params("topicName")
    zkClient.getTopic(topicName)
  }

  get("/brokers/topics/:topicName/partitions") {
    val topicName = params("topicName")
    zkClient.getAllTopicPartitions(topicName)
  }

  // A named parameter matches one path segment, so this route and the shorter topic routes above
  // cannot match the same URL.
  get("/brokers/topics/:topicName/partitions/:partitionId/state") {
    val topicName = params("topicName")
    val partitionId = params.as[Int]("partitionId")
    zkClient.getTopicPartitionState(topicName, partitionId)
  }

  get("/config/topics/:topicName") {
    val topicName = params("topicName")
    zkClient.getTopicConfig(topicName)
  }

  get("/controller") {
    zkClient.getControllerBrokerId()
  }

  get("/controller_epoch") {
    zkClient.getControllerEpoch()
  }

  get("/consumers") {
    zkClient.getAllConsumerGroupsIds()
  }

  get("/consumers/:consumerGroupId/ids") {
    val consumerGroupId = params("consumerGroupId")
    zkClient.getAllConsumerGroupConsumerIds(consumerGroupId)
  }

  get("/consumers/:consumerGroupId/ids/:consumerId") {
    val consumerGroupId = params("consumerGroupId")
    val consumerId = params("consumerId")
    zkClient.getConsumerGroupConsumer(consumerGroupId, consumerId)
  }

  // Under owner, the group's entries are read as topic names, and each topic's entries as
  // partition ids.
  get("/consumers/:consumerGroupId/owner") {
    val consumerGroupId = params("consumerGroupId")
    zkClient.getConsumerGroupTopicNames(consumerGroupId)
  }

  get("/consumers/:consumerGroupId/owner/:topicName") {
    val consumerGroupId = params("consumerGroupId")
    val topicName = params("topicName")
    zkClient.getConsumerGroupPartitionIds(consumerGroupId, topicName)
  }

  get("/consumers/:consumerGroupId/owner/:topicName/:partitionId") {
    val consumerGroupId = params("consumerGroupId")
    val topicName = params("topicName")
    val partitionId = params.as[Int]("partitionId")
    zkClient.getConsumerOwner(consumerGroupId, topicName, partitionId)
  }

  // Same three parameters as the owner route, but looks up the stored offset instead of the owning
  // consumer.
  get("/consumers/:consumerGroupId/offsets/:topicName/:partitionId") {
    val consumerGroupId = params("consumerGroupId")
    val topicName = params("topicName")
    val partitionId = params.as[Int]("partitionId")
    zkClient.getConsumerOffset(consumerGroupId, topicName, partitionId)
  }

}
