/*
 * Checks that paths under /zookeeper reach Kafka's ZooKeeper nodes, returning children as a JSON
 * array and node data as the body, against the data TestCluster set up. Lists whose order
 * ZooKeeper doesn't fix are compared through set.
 */
package nl.solrinor.kafka.servlets

import kafka.utils.ZkUtils
import nl.solrinor.kafka.TestCluster._
import org.json4s.JInt
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert.assertEquals
import org.junit.Test

class ZookeeperServletTest {

  @Test def brokers(): Unit = {
    assertEquals("[0]", get("/zookeeper/brokers/ids").body)
    // The broker's registration data, carrying the port TestCluster picked at startup.
    assertEquals(s"""{"version":1,"host":"localhost","port":$brokerPort,"jmx_port":-1}""", get("/zookeeper/brokers/ids/0").body)
  }

  @Test def topics(): Unit = {
    assertEquals(Set("__consumer_offsets", "logs.app", "plain"), get("/zookeeper/brokers/topics").set)
    assertEquals(parse("""{"version":1,"partitions":{"0":[0],"1":[0]}}"""), get("/zookeeper/brokers/topics/logs.app").json)
    assertEquals(Set(0, 1), get("/zookeeper/brokers/topics/logs.app/partitions").set)
    val state = get("/zookeeper/brokers/topics/logs.app/partitions/1/state").json
    assertEquals(JInt(0), state \ "leader")
    assertEquals(parse("[0]"), state \ "isr")
  }

  @Test def topicConfig(): Unit = {
    assertEquals("""{"version":1,"config":{"retention.ms":"86400000"}}""", get("/zookeeper/config/topics/logs.app").body)
  }

  @Test def controller(): Unit = {
    assertEquals("0", get("/zookeeper/controller").body)
    // Compared with the value read straight from ZooKeeper, since the setup doesn't fix the epoch.
    assertEquals(ZkUtils.readData(zk, ZkUtils.ControllerEpochPath)._1, get("/zookeeper/controller_epoch").body)
  }

  @Test def consumerGroups(): Unit = {
    assertEquals(Set("g1", "g2"), get("/zookeeper/consumers").set)
    assertEquals("""["c1"]""", get("/zookeeper/consumers/g1/ids").body)
    // The expected body drops the timestamp and reorders the keys of the data TestCluster wrote,
    // so this endpoint doesn't return the node's raw data.
    assertEquals("""{"version":1,"pattern":"static","subscription":{"logs.app":1}}""", get("/zookeeper/consumers/g1/ids/c1").body)
  }

  @Test def ownersAndOffsets(): Unit = {
    // The API says owner where the ZooKeeper path has owners.
    assertEquals("""["logs.app"]""", get("/zookeeper/consumers/g1/owner").body)
    assertEquals(Set(0, 1), get("/zookeeper/consumers/g1/owner/logs.app").set)
    // An owner comes back as a quoted JSON string, while the offset on the next line is bare
    // number text.
    assertEquals("\"c1-1\"", get("/zookeeper/consumers/g1/owner/logs.app/1").body)
    assertEquals("1", get("/zookeeper/consumers/g1/offsets/logs.app/0").body)
  }
}
