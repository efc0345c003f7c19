// Stand-in for GitBucket's core API: account and group services over the in-memory Session, and
// the system settings read from gitbucket.conf in the data directory.
package gitbucket.core.service

import java.io.{File, FileInputStream}
import java.util.{Date, Properties}
import gitbucket.core.model.{Account, GroupMember}
import gitbucket.core.model.Profile.profile.blockingApi._
import gitbucket.core.util.StringUtil.pbkdf2_sha256

/**
 * Keeps accounts and group members in the Session's maps in memory, not in GitBucket's database.
 */
trait AccountService {
  def getAccountByUserName(userName: String, includeRemoved: Boolean = false)(implicit s: Session): Option[Account] =
    s.accounts.get(userName).filter(a => includeRemoved || !a.isRemoved)

  def updateAccount(account: Account)(implicit s: Session): Unit =
    s.accounts(account.userName) = account.copy(updatedDate = new Date)

  def createAccount(userName: String, password: String, fullName: String, mailAddress: String, isAdmin: Boolean,
                    description: Option[String], url: Option[String])(implicit s: Session): Account = {
    val now = new Date
    val account = Account(userName, fullName, mailAddress, password, isAdmin, url, now, now, None, None,
      isGroupAccount = false, isRemoved = false, description)
    s.accounts(userName) = account
    account
  }

  def createGroup(groupName: String, description: Option[String], url: Option[String])(implicit s: Session): Account = {
    val group = createAccount(groupName, "", groupName, groupName + "@devnull", false, description, url)
      .copy(isGroupAccount = true)
    s.accounts(groupName) = group
    group
  }

  def updateGroup(groupName: String, description: Option[String], url: Option[String], removed: Boolean)
                 (implicit s: Session): Unit =
    s.accounts.get(groupName).foreach(g => updateAccount(g.copy(description = description, url = url, isRemoved = removed)))

  def getGroupMembers(groupName: String)(implicit s: Session): List[GroupMember] =
    s.groupMembers.getOrElse(groupName, Nil)

  def updateGroupMembers(groupName: String, members: List[(String, Boolean)])(implicit s: Session): Unit =
    s.groupMembers(groupName) = members.map { case (userName, isManager) => GroupMember(groupName, userName, isManager) }

  def getGroupsByUserName(userName: String)(implicit s: Session): List[String] =
    s.groupMembers.values.flatten.filter(_.userName == userName).map(_.groupName).toList.sorted

  /**
   * Ignores settings and checks only the local hash, while GitBucket's authenticate also tries
   * LDAP when the settings enable it.
   */
  def authenticate(settings: SystemSettingsService.SystemSettings, userName: String, password: String)
                  (implicit s: Session): Option[Account] =
    getAccountByUserName(userName).filter { account =>
      !account.isGroupAccount && (account.password.split('$') match {
        case Array("", "pbkdf2-sha256", iterations, salt, _) => account.password == pbkdf2_sha256(iterations.toInt, salt, password)
        case _ => false
      })
    }
}

object SystemSettingsService {
  case class SystemSettings(information: Option[String])

  /**
   * Keeps only the information key, where GitBucket reads many more settings.
   */
  def loadSystemSettings(): SystemSettings = {
    val props = new Properties
    val file = new File(sys.props.getOrElse("gitbucket.home", sys.props("user.home") + "/.gitbucket"), "gitbucket.conf")
    if (file.exists) { val in = new FileInputStream(file); try props.load(in) finally in.close() }
    SystemSettings(Option(props.getProperty("information")).filter(_.nonEmpty))
  }
}
