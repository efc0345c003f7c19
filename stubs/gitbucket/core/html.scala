// Stand-in for GitBucket's core API: the main page layout and the error helper.
package gitbucket.core

import gitbucket.core.controller.Context
import play.twirl.api.{Html, HtmlFormat}

package html {
  object main {
    /**
     * Draws only a title, two links and the body; GitBucket's layout adds stylesheets and menus.
     */
    def apply(title: String)(body: Html)(implicit context: Context): Html = Html(
      s"<!DOCTYPE html>\n<html><head><title>${HtmlFormat.escape(title)}</title></head>\n<body>" +
      s"<a href=\"${context.path}/\">Home</a> <a href=\"${context.path}/signin\">Sign in</a>\n$body</body></html>\n")
  }
}

package helper.html {
  object error {
    def apply(error: Option[Any]): Html =
      error.fold(Html(""))(e => Html(s"<div class=\"alert alert-danger\">${HtmlFormat.escape(e.toString)}</div>"))
  }
}
