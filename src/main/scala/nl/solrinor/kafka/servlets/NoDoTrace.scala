/*
 * Answers every TRACE request with 405 Method Not Allowed instead of HttpServlet's default echo.
 */
package nl.solrinor.kafka.servlets

import javax.servlet.http.{HttpServletResponse, HttpServletRequest, HttpServlet}

trait NoDoTrace extends HttpServlet {
    override def doTrace(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
      resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED)
  }
}
