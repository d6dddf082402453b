/*
 * Checks the topics overview, including a topic written straight to ZooKeeper before it has any
 * leader or config, and the metric-name mapping.
 */
package nl.solrinor.kafka.servlets

import kafka.utils.ZkUtils
import nl.solrinor.kafka.TestCluster._
import org.json4s.JBool
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert.assertEquals
import org.junit.Test

class TopicsServletTest {

  @Test def topicsOverview(): Unit = {
    val topics = get("/topics/").json
    // Topics come back as one JSON object keyed by topic name.
    assertEquals(Set("__consumer_offsets", "logs.app", "plain"), topics.values.asInstanceOf[Map[String, Any]].keySet)
    assertEquals(parse("""{"isInternal":true,"partitions":[{"id":0,"replicas":[0],"leader":0,"isr":[0]}],"config":{}}"""),
      topics \ "__consumer_offsets")
    val logsApp = topics \ "logs.app"
    assertEquals(JBool(false), logsApp \ "isInternal")
    assertEquals(parse("""{"retention.ms":"86400000"}"""), logsApp \ "config")
    assertEquals(Set(0, 1), (logsApp \ "partitions" \ "id").values.asInstanceOf[List[Any]].toSet)
  }

  @Test def topicBeforeItsLeaderAndConfig(): Unit = {
    // Assigned to broker 1, which is down, so no leader is elected; no config node is written.
    ZkUtils.createPersistentPath(zk, ZkUtils.getTopicPath("unled"), """{"version":1,"partitions":{"0":[1]}}""")
    // With no state node, the leader is -1 and isr is empty. With no config node, config is {}.
    // The finally block deletes the topic so that other tests still see three.
    try assertEquals(parse("""{"isInternal":false,"partitions":[{"id":0,"replicas":[1],"leader":-1,"isr":[]}],"config":{}}"""),
      get("/topics/").json \ "unled")
    finally ZkUtils.deletePath(zk, ZkUtils.getTopicPath("unled"))
  }

  @Test def metricNames(): Unit = {
    // A dot in the name becomes an underscore, so logs.app gives logs_app, and the other names
    // come back unchanged.
    assertEquals(parse("""{"topicNames":{"__consumer_offsets":"__consumer_offsets","logs.app":"logs_app","plain":"plain"}}"""),
      get("/topics-metric-names/").json)
  }
}
