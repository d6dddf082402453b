/*
 * Checks the lag report across owned partitions, comparing rows as sets because their order isn't
 * fixed.
 */
package nl.solrinor.kafka.servlets

import nl.solrinor.kafka.TestCluster._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert.assertEquals
import org.junit.Test

class ConsumersServletTest {

  @Test def lagPerOwnedPartition(): Unit = {
    // Partition 0 has lag 3 - 1 = 2. Where no offset is committed, offset and lag are -1. g2's
    // stored offset 5 also shows as -1, as does the log end offset of its missing topic.
    assertEquals(parse("""[
      {"consumerGroupId":"g1","topicName":"logs.app","partitionId":0,"offset":1,"logEndOffset":3,"lag":2,"owner":"c1-0"},
      {"consumerGroupId":"g1","topicName":"logs.app","partitionId":1,"offset":-1,"logEndOffset":0,"lag":-1,"owner":"c1-1"},
      {"consumerGroupId":"g2","topicName":"gone","partitionId":0,"offset":-1,"logEndOffset":-1,"lag":-1,"owner":"c2-0"}
      ]""").children.toSet, get("/consumers/").json.children.toSet)
  }
}
