/*
 * Gives Scalatra servlets JSON output: each response's content type is set to JSON before the
 * action runs, Properties values render as objects of string entries, and writeJson pretty-prints
 * only when the pretty parameter is true.
 */
package nl.solrinor.kafka.servlets

import java.io.Writer
import java.util.Properties

import grizzled.slf4j.Logging
import org.json4s.{CustomSerializer, JNothing, JObject, JString, JValue, DefaultFormats, Formats}
import org.scalatra.json.{JacksonJsonSupport}
import org.scalatra.{GZipSupport, ScalatraParamsImplicits, ScalatraServlet}
import scala.collection.JavaConverters._

trait JsonServlet extends ScalatraServlet with ScalatraParamsImplicits with JacksonJsonSupport with GZipSupport with Logging {
  // A topic's config, a java.util.Properties, renders as a JSON object of its entries.
  protected implicit val jsonFormats: Formats = DefaultFormats + new CustomSerializer[Properties](_ => (PartialFunction.empty, {
    // Only writing is defined; the reading side is empty, so Properties cannot be parsed back from
    // JSON.
    case props: Properties => JObject(props.asScala.toList.map { case (key, value) => (key, JString(value)) })
  }))

  before()      { contentType = formats("json") }

  override protected def writeJson(json: JValue, writer: Writer): Unit = {
    // A missing pretty parameter means compact output.
    val pretty: Boolean = params(request).getAsOrElse("pretty", false)

    json match {
      // JNothing writes no body at all.
      case JNothing =>
      case json =>
        if (pretty) {
          mapper.writerWithDefaultPrettyPrinter().writeValue(writer, json)
        }
        else {
          mapper.writeValue(writer, json)
        }
    }
  }

}
