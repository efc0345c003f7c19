/*
 * Gives the plug-in its id, name and description, and mounts the PAM sign-in controller on every
 * path.
 */
import ru.evdador.apmath.gitbucket.controller.PAMSignInController

class Plugin extends gitbucket.core.plugin.Plugin {
  override val pluginId: String = "pam"
  override val pluginName: String = "PAM Sign-in Plugin"
  override val description: String = "Signs users in through PAM (Unix accounts)"
  override val controllers = Seq("/*" -> new PAMSignInController)
}
