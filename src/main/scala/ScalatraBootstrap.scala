import javax.servlet.ServletContext

import nl.solrinor.kafka.dao.zookeeper.KafkaZkClient
import nl.solrinor.kafka.servlets._
import org.scalatra.LifeCycle

/**
 * Found by ScalatraListener (see web.xml): one KafkaZkClient on the zookeeper.connect system
 * property, started before any servlet reads through it and closed when the app stops.
 */
class ScalatraBootstrap extends LifeCycle {

  val zkClient = new KafkaZkClient(System.getProperty("zookeeper.connect", "localhost:2181"))

  override def init(context: ServletContext): Unit = {
    zkClient.start()
    context.mount(new ZookeeperServlet(zkClient) with NoDoTrace, "/zookeeper/*")
    context.mount(new TopicsServlet(zkClient) with NoDoTrace, "/topics/*")
    context.mount(new TopicsMetricNameServlet(zkClient) with NoDoTrace, "/topics-metric-names/*")
    context.mount(new ConsumersServlet(zkClient) with NoDoTrace, "/consumers/*")
  }

  override def destroy(context: ServletContext): Unit = zkClient.close()
}
