/*
 * All setup runs in the object's initialiser, so the first test that touches any member starts the
 * cluster and later test classes in the same JVM reuse it. The order matters: ZooKeeper starts,
 * then the broker, then the topics with their leaders awaited, then the produced messages and
 * hand-written consumer nodes. Only after that are the zookeeper.connect property set and the
 * webapp started, because its bootstrap reads that property. The tests use request and get as
 * their HTTP client, and waitFor polls until a condition holds.
 */
package nl.solrinor.kafka

import java.io.File
import java.net.{HttpURLConnection, InetSocketAddress, ServerSocket, URL}
import java.nio.file.Files
import java.util.Properties
import java.util.zip.GZIPInputStream

import kafka.admin.AdminUtils
import kafka.server.{KafkaConfig, KafkaServer}
import kafka.utils.{ZKStringSerializer, ZkUtils}
import org.I0Itec.zkclient.ZkClient
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.webapp.WebAppContext
import org.json4s.JValue
import org.json4s.jackson.JsonMethods.parse
import scala.io.Source

/**
 * An in-process ZooKeeper and Kafka 0.8.2 broker holding the test data, and the webapp started in
 * Jetty from src/main/webapp as the program starts it; set up once for every test class.
 */
object TestCluster {

  case class Response(status: Int, body: String, contentEncoding: String) {
    def json: JValue = parse(body)

    /** The members of a JSON array whose order ZooKeeper does not fix. */
    def set: Set[Any] = json.values.asInstanceOf[List[Any]].toSet
  }

  /**
   * Port 0 lets the factory pick a free port, which is read back through getLocalPort. Up to 100
   * client connections are allowed.
   */
  val zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 100)
  zkFactory.startup(new ZooKeeperServer(tempDir(), tempDir(), 2000))
  val zkConnect = s"localhost:${zkFactory.getLocalPort}"
  /**
   * ZKStringSerializer stores node data as plain strings, as Kafka's own code expects. Tests write
   * nodes directly through this client.
   */
  val zk = new ZkClient(zkConnect, 30000, 30000, ZKStringSerializer)

  /**
   * Binds and releases a socket to learn a free port, because the broker config needs a concrete
   * port number.
   */
  val brokerPort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
  new KafkaServer(new KafkaConfig(props("broker.id" -> "0", "host.name" -> "localhost", "port" -> brokerPort.toString,
    "log.dir" -> tempDir().getPath, "zookeeper.connect" -> zkConnect))).startup()

  // Two partitions, each with a single replica on broker 0. The retention.ms override is what the
  // config endpoints are expected to echo.
  AdminUtils.createTopic(zk, "logs.app", 2, 1, props("retention.ms" -> "86400000"))
  AdminUtils.createTopic(zk, "plain", 1, 1)
  // Created by hand so that the topics overview has a topic it reports as internal.
  AdminUtils.createTopic(zk, "__consumer_offsets", 1, 1)
  // Waits until broker 0 leads each partition, so that producing and leader lookups don't run
  // before election.
  for ((topic, partition) <- Seq(("logs.app", 0), ("logs.app", 1), ("plain", 0), ("__consumer_offsets", 0)))
    waitFor(ZkUtils.getLeaderForPartition(zk, topic, partition) == Some(0))

  private val serializer = "org.apache.kafka.common.serialization.ByteArraySerializer"
  private val producer = new KafkaProducer[Array[Byte], Array[Byte]](props("bootstrap.servers" -> s"localhost:$brokerPort",
    "key.serializer" -> serializer, "value.serializer" -> serializer))
  // Every send goes to partition 0 and is awaited, so logs.app partition 0 ends at log end offset
  // 3 and partition 1 stays at 0.
  for (message <- Seq("a", "b", "c"))
    producer.send(new ProducerRecord[Array[Byte], Array[Byte]]("logs.app", 0, null, message.getBytes)).get()
  producer.close()

  // As a 0.8.2 consumer writes them: g1's consumer c1 owns both partitions of logs.app and has
  // committed offset 1 of partition 0's 3 messages, none of partition 1; g2 owns a topic that is gone.
  for ((path, data) <- Seq(
    "/consumers/g1/ids/c1" -> """{"version":1,"subscription":{"logs.app":1},"pattern":"static","timestamp":"1"}""",
    "/consumers/g1/owners/logs.app/0" -> "c1-0",
    "/consumers/g1/owners/logs.app/1" -> "c1-1",
    "/consumers/g1/offsets/logs.app/0" -> "1",
    "/consumers/g2/owners/gone/0" -> "c2-0",
    "/consumers/g2/offsets/gone/0" -> "5"))
    // Missing parent nodes are created too, so each consumer path is written in one call.
    ZkUtils.createPersistentPath(zk, path, data)

  // Must be set before the webapp starts, because ScalatraBootstrap reads it when it constructs
  // its client.
  System.setProperty("zookeeper.connect", zkConnect)
  val webapp = startWebapp()

  def startWebapp(): Server = {
    val server = new Server(0)
    server.setHandler(new WebAppContext("src/main/webapp", "/"))
    server.start()
    server
  }

  /**
   * Reads the first connector's actual port, since servers start on port 0. Bodies of status 400
   * and above come from the error stream, and a gzip body is unwrapped so tests compare plain text
   * while still seeing the encoding.
   */
  def request(path: String, method: String = "GET", headers: Map[String, String] = Map(), server: Server = webapp): Response = {
    val port = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
    val connection = new URL(s"http://localhost:$port$path").openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod(method)
    for ((name, value) <- headers) connection.setRequestProperty(name, value)
    val status = connection.getResponseCode
    val encoding = connection.getContentEncoding
    val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
    // getErrorStream may return null, so a missing stream is read as an empty body.
    val body = if (stream == null) "" else Source.fromInputStream(if (encoding == "gzip") new GZIPInputStream(stream) else stream, "UTF-8").mkString
    Response(status, body, encoding)
  }

  def get(path: String): Response = request(path)

  /**
   * Re-evaluates the by-name condition every 100 ms and throws an AssertionError after 30 seconds,
   * so a stuck cluster fails the test instead of hanging it.
   */
  def waitFor(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 30000
    while (!condition) {
      if (System.currentTimeMillis > deadline) throw new AssertionError("timed out")
      Thread.sleep(100)
    }
  }

  def props(entries: (String, String)*): Properties = {
    val properties = new Properties()
    for ((key, value) <- entries) properties.put(key, value)
    properties
  }

  private def tempDir(): File = Files.createTempDirectory("kafka-zk-rest").toFile
}
