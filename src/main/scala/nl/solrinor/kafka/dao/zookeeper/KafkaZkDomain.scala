package nl.solrinor.kafka.dao.zookeeper

case class Broker(version: Int, host: String, port: Int, jmx_port: Int)

case class Consumer(version: Int, pattern: String, subscription: Map[String, Int])

case class Topic(version: Int, partitions: Map[String, List[Int]])

case class TopicConfig(version: Int, config: Map[String, String])

/**
 * Keep the snake_case field names: they are the keys of the JSON Kafka writes to ZooKeeper.
 */
case class TopicPartitionState(version: Int, isr: List[Int], leader: Int, controller_epoch: Int, leader_epoch: Int)
