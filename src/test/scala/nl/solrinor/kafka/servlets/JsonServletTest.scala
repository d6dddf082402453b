/*
 * Checks the response handling shared by the servlets: pretty printing, gzip, empty bodies for
 * absent nodes, failure on bad ids and refusal of TRACE.
 */
package nl.solrinor.kafka.servlets

import nl.solrinor.kafka.TestCluster._
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonServletTest {

  @Test def prettyPrintsOnlyWhenAsked(): Unit = {
    // Any pretty value other than true leaves the JSON compact.
    assertEquals("""{"version":1,"config":{"retention.ms":"86400000"}}""", get("/zookeeper/config/topics/logs.app?pretty=maybe").body)
    assertEquals("{\n  \"version\" : 1,\n  \"config\" : {\n    \"retention.ms\" : \"86400000\"\n  }\n}",
      get("/zookeeper/config/topics/logs.app?pretty=true").body)
  }

  @Test def gzipWhenAccepted(): Unit = {
    // Response holds the decoded body, so one equality checks both the gzip header and the
    // original content.
    assertEquals(Response(200, "[0]", "gzip"), request("/zookeeper/brokers/ids", headers = Map("Accept-Encoding" -> "gzip")))
  }

  @Test def absentNodeGivesEmptyBody(): Unit = {
    assertEquals(Response(200, "", null), get("/zookeeper/brokers/ids/7"))
  }

  @Test def nonNumericIdFails(): Unit = {
    assertEquals(500, get("/zookeeper/brokers/ids/x").status)
  }

  @Test def traceRefused(): Unit = {
    // The NoDoTrace mix-in that every servlet is mounted with makes TRACE answer 403.
    assertEquals(403, request("/zookeeper/brokers/ids", "TRACE").status)
  }
}
