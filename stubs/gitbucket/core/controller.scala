// Stand-in for GitBucket's core API: the request context, the controller base (a Scalatra filter
// that serves text/html with the implicit Context and Session) and the plug-in base class.
package gitbucket.core

import gitbucket.core.model.Profile.profile.blockingApi.Session
import gitbucket.core.service.SystemSettingsService
import org.scalatra.ScalatraFilter

package controller {
  case class Context(settings: SystemSettingsService.SystemSettings, path: String)

  abstract class ControllerBase extends ScalatraFilter {
    implicit def context: Context = Context(SystemSettingsService.loadSystemSettings(), request.getContextPath)
    implicit val dbSession: Session = Session.shared
    before() { contentType = "text/html; charset=UTF-8" }
  }

  object ControllerBase {
    val LoginAccount = "loginAccount"
  }
}

package plugin {
  abstract class Plugin {
    val pluginId: String
    val pluginName: String
    val description: String
    val controllers: Seq[(String, controller.ControllerBase)]
  }
}
