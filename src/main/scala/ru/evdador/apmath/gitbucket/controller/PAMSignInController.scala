/*
 * Shows the sign-in page and handles its form post by passing the user name and password to
 * authenticatePAM with the current settings.
 */
package ru.evdador.apmath.gitbucket.controller

import gitbucket.core.controller.ControllerBase
import ru.evdador.apmath.gitbucket.html
import ru.evdador.apmath.gitbucket.service.PAMService

class PAMSignInController extends ControllerBase with PAMService {
  get("/signin") {
    html.signin()
  }

  post("/signin/pam") {
    val userName = params.getOrElse("userName", "")
    val password = params.getOrElse("password", "")
    authenticatePAM(context.settings, userName, password) match {
      case Some(account) =>
        session.setAttribute(ControllerBase.LoginAccount, account)
        // A hash of #top sends the browser to /#top under the context path.
        redirect("/" + params.getOrElse("hash", ""))
      case None =>
        // On refusal the form is drawn again with the name, the password and the error text.
        html.signin(Some(userName), Some(password), Some("Sorry, your Username and/or Password is incorrect. Please try again."))
    }
  }
}
