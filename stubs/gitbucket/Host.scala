// Stand-in for GitBucket's host: Jetty on localhost, the class named Plugin loaded by name with its
// controllers mounted as filters, and a home page naming who is signed in and their groups.
package gitbucket

import java.net.InetSocketAddress
import java.util.EnumSet
import javax.servlet.{DispatcherType, SessionTrackingMode}
import gitbucket.core.controller.ControllerBase
import gitbucket.core.model.Account
import gitbucket.core.plugin.Plugin
import gitbucket.core.service.AccountService
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.{FilterHolder, ServletContextHandler}
import play.twirl.api.HtmlFormat

class HomeController extends ControllerBase with AccountService {
  get("/") {
    val body = session.getAttribute(ControllerBase.LoginAccount) match {
      case account: Account =>
        val groups = getGroupsByUserName(account.userName).map { group =>
          group + (if (getGroupMembers(group).exists(m => m.userName == account.userName && m.isManager)) " (manager)" else "")
        }
        s"<p>Signed in as ${HtmlFormat.escape(account.userName)} (${HtmlFormat.escape(account.fullName)})</p><p>Groups: ${groups.mkString(", ")}</p>"
      case _ => "<p>Nobody is signed in.</p>"
    }
    core.html.main("Home")(HtmlFormat.raw(body))
  }
}

object Host {
  def start(port: Int, prefix: String): Server = {
    val server = new Server(new InetSocketAddress("localhost", port))
    val context = new ServletContextHandler(ServletContextHandler.SESSIONS)
    context.setContextPath(if (prefix.isEmpty) "/" else prefix)
    context.getSessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE))
    // Loads the one class named Plugin from the classpath, whereas GitBucket loads a class named
    // Plugin from each jar in its plugins folder.
    val plugin = Class.forName("Plugin").getDeclaredConstructor().newInstance().asInstanceOf[Plugin]
    println(s"Plugin ${plugin.pluginId}: ${plugin.pluginName} (${plugin.description})")
    (plugin.controllers :+ ("/*" -> new HomeController)).foreach { case (path, controller) =>
      context.addFilter(new FilterHolder(controller), path, EnumSet.of(DispatcherType.REQUEST))
    }
    server.setHandler(context)
    server.start()
    server
  }

  def main(args: Array[String]): Unit =
    start(sys.props.getOrElse("gitbucket.port", "8080").toInt, sys.props.getOrElse("gitbucket.prefix", "")).join()
}
