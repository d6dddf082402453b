/*
 * Checks that a fresh webapp's ZooKeeper client connects at startup and disconnects on stop, by
 * counting live connections on the in-process ZooKeeper.
 */
import nl.solrinor.kafka.TestCluster._
import org.junit.Assert.assertEquals
import org.junit.Test

class ScalatraBootstrapTest {

  @Test def clientStartsOnThePropertyAndClosesWithTheApp(): Unit = {
    val before = zkFactory.getNumAliveConnections
    val server = startWebapp()
    assertEquals("[0]", request("/zookeeper/brokers/ids", server = server).body)
    waitFor(zkFactory.getNumAliveConnections == before + 2)
    server.stop()
    waitFor(zkFactory.getNumAliveConnections < before + 2)
  }
}
