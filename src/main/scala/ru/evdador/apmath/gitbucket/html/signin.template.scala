/*
 * Renders the sign-in page as HTML, wrapping its body in the shared main layout titled "Sign in".
 * Inside that layout it appends, in order, an optional information banner from the system
 * settings, the error helper's output and the form from signinform. The error argument goes to the
 * error helper, while userName and password pass unchanged to signinform. render and f are further
 * entry points that take the Context explicitly, and both delegate to apply.
 */
package ru.evdador.apmath.gitbucket.html

import gitbucket.core.controller.Context
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

object signin
    extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
    with Template4[Option[Any], Option[Any], Option[Any], Context, HtmlFormat.Appendable] {

  def apply(userName: Option[Any] = None,
            password: Option[Any] = None,
            error: Option[Any] = None)(implicit context: Context): HtmlFormat.Appendable = {
    _display_(Seq[Any](
      format.raw("\n"),
      _display_(_root_.gitbucket.core.html.main("Sign in") {
        _display_(Seq[Any](
          format.raw("\n  "),
          format.raw("<div class=\"content-wrapper main-center\">\n    <div class=\"content body\">\n      <div class=\"signin-form\">\n        "),
          // information
          _display_(context.settings.information.map { information =>
            _display_(Seq[Any](
              format.raw("\n          "),
              format.raw("<div class=\"alert alert-info\" style=\"background-color: white; color: #555; border-color: #4183c4; font-size: small; line-height: 120%;\">\n            <button type=\"button\" class=\"close\" data-dismiss=\"alert\">&times;</button>\n            "),
              _display_(Html(information)),
              format.raw("\n          "),
              format.raw("</div>\n        ")
            ))
          }),
          format.raw("\n        "),
          // 'error' message
          _display_(_root_.gitbucket.core.helper.html.error(error)),
          format.raw("\n        "),
          // sign in form
          _display_(ru.evdador.apmath.gitbucket.html.signinform(context.settings, userName, password)),
          format.raw("\n      "),
          format.raw("</div>\n    </div>\n  </div>\n")
        ))
      }),
      format.raw("\n\n")
    ))
  }

  /**
   * Same result as apply, but the Context is an ordinary last argument rather than an implicit
   * one.
   */
  def render(userName: Option[Any], password: Option[Any], error: Option[Any], context: Context): HtmlFormat.Appendable =
    apply(userName, password, error)(context)

  def f: (Option[Any], Option[Any], Option[Any]) => Context => HtmlFormat.Appendable =
    (userName, password, error) => (context) => apply(userName, password, error)(context)

  def ref: this.type = this
}
