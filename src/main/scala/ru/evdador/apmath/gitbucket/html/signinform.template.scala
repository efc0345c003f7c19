/*
 * Builds the HTML panel holding a sign-in form that posts username and password to the signin/pam
 * route below the application's context path. Optional arguments pre-fill both fields, so a
 * redisplayed page can show what was typed. A None leaves the value attribute empty. render and f
 * take the Context explicitly and delegate to apply.
 */
package ru.evdador.apmath.gitbucket.html

import gitbucket.core.controller.Context
import gitbucket.core.service.SystemSettingsService.SystemSettings
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}

object signinform
    extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
    with Template4[SystemSettings, Option[Any], Option[Any], Context, HtmlFormat.Appendable] {

  def apply(systemSettings: SystemSettings,
            userName: Option[Any] = None,
            password: Option[Any] = None)(implicit context: Context): HtmlFormat.Appendable = {
    _display_(Seq[Any](
      format.raw("\n"),
      format.raw("<div class=\"panel panel-default\">\n  <div class=\"panel-heading strong\">Sign in (GGG)</div>\n  <ul class=\"list-group list-group-flush\">\n    <li class=\"list-group-item\">\n      <form action=\""),
      _display_(context.path),
      format.raw("/signin/pam\" method=\"POST\" validate=\"true\" autocomplete=\"off\">\n        <div class=\"form-group\">\n          <label for=\"userName\">Username:</label>\n          <span id=\"error-userName\" class=\"error\"></span>\n          <input type=\"text\" name=\"userName\" id=\"userName\" class=\"form-control\" autofocus value=\""),
      _display_(userName),
      format.raw("\"/>\n        </div>\n        <div class=\"form-group\">\n          <label for=\"password\">Password:</label>\n          <span id=\"error-password\" class=\"error\"></span>\n          <input type=\"password\" name=\"password\" id=\"password\" class=\"form-control\" value=\""),
      _display_(password),
      format.raw("\"/>\n        </div>\n        <input type=\"hidden\" name=\"hash\"/>\n        <input type=\"submit\" class=\"btn btn-success\" value=\"Sign in\" onClick=\"this.form.hash.value = window.location.hash;\"/>\n      </form>\n    </li>\n  </ul>\n</div>\n\n")
    ))
  }

  /**
   * Same as apply with the Context passed as a plain argument.
   */
  def render(systemSettings: SystemSettings, userName: Option[Any], password: Option[Any], context: Context): HtmlFormat.Appendable =
    apply(systemSettings, userName, password)(context)

  def f: (SystemSettings, Option[Any], Option[Any]) => Context => HtmlFormat.Appendable =
    (systemSettings, userName, password) => (context) => apply(systemSettings, userName, password)(context)

  def ref: this.type = this
}
