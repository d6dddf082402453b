/*
 * Serves, at GET /, a JSON object mapping each topic name known to ZooKeeper to its metric id.
 */
package nl.solrinor.kafka.servlets

import nl.solrinor.kafka.dao.zookeeper.KafkaZkClient
import org.scalatra._

class TopicsMetricNameServlet(zkClient: KafkaZkClient) extends ScalatraServlet with JsonServlet {
  
  /**
   * Only dots change, so my.topic becomes my_topic, and topics a.b and a_b share one id.
   */
  def topicNameToMetricId(topicName: String): String = {
    topicName.replace('.', '_')
  }
  
  get("/") {
    val topicNames = zkClient.getAllTopicNames()
    val result = topicNames.map(topicName => (topicName, topicNameToMetricId(topicName)))
    ("topicNames", result.toMap)
  }
}
