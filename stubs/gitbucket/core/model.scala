// Stand-in for GitBucket's core API: the account and group member records, and the Session
// that holds them in memory.
package gitbucket.core.model

import java.util.Date
import scala.collection.concurrent.TrieMap

case class Account(userName: String, fullName: String, mailAddress: String, password: String, isAdmin: Boolean,
                   url: Option[String], registeredDate: Date, updatedDate: Date, lastLoginDate: Option[Date],
                   image: Option[String], isGroupAccount: Boolean, isRemoved: Boolean, description: Option[String])

case class GroupMember(groupName: String, userName: String, isManager: Boolean)

object Profile {
  object profile {
    object blockingApi {
      class Session {
        val accounts = TrieMap[String, Account]()
        val groupMembers = TrieMap[String, List[GroupMember]]()
      }
      object Session {
        val shared = new Session
      }
    }
  }
}
