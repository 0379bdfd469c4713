/*
 * Stand-in for the container's side of the login (the program ran under Resin, whose
 * authenticator read the users from the database). A JAAS login module that Jetty's
 * JAASLoginService calls: it checks the password against the digest that UserForm stores
 * (Resin's PasswordDigest, MD5 in base64, realm "resin") and gives the user's privileges, held
 * directly or through its roles, and the names of its roles (which accounts list), as container roles. The database is the program's own, reached
 * through the data source java:comp/env/jdbc/aan.
 */
package container;

import com.caucho.http.security.PasswordDigest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.sql.DataSource;

public class DatabaseLoginModule implements LoginModule {
	static final String DATA_SOURCE = "java:comp/env/jdbc/aan";
	static final String PASSWORD_SQL = "SELECT password FROM app_user WHERE name = ? AND active AND NOT deleted";
	static final String PRIVILEGES_SQL = "SELECT p.description FROM privilege p"
			+ " JOIN user_privilege up ON up.privilege_id = p.id JOIN app_user u ON u.id = up.user_id WHERE u.name = ?"
			+ " UNION SELECT p.description FROM privilege p JOIN role_privilege rp ON rp.privilege_id = p.id"
			+ " JOIN user_role ur ON ur.role_id = rp.role_id JOIN app_user u ON u.id = ur.user_id WHERE u.name = ?"
			+ " UNION SELECT r.name FROM role r JOIN user_role ur ON ur.role_id = r.id JOIN app_user u ON u.id = ur.user_id WHERE u.name = ?";

	private Subject subject;
	private CallbackHandler handler;
	private Set<PrivilegePrincipal> privileges;

	public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.handler = handler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			handler.handle(new Callback[] { name, password });
			if (name.getName() == null || password.getPassword() == null)
				throw new FailedLoginException();
			Connection c = ((DataSource) new InitialContext().lookup(DATA_SOURCE)).getConnection();
			try {
				String stored = queryPassword(c, name.getName());
				if (stored == null || !stored.equals(digest(name.getName(), new String(password.getPassword()))))
					throw new FailedLoginException();
				privileges = queryPrivileges(c, name.getName());
			} finally {
				c.close();
			}
			return true;
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			LoginException le = new LoginException(e.toString());
			le.initCause(e);
			throw le;
		}
	}

	static String digest(String user, String password) throws Exception {
		PasswordDigest digest = new PasswordDigest();
		digest.setAlgorithm("MD5");
		digest.setFormat("base64");
		return digest.getPasswordDigest(user, password, "resin");
	}

	private static String queryPassword(Connection c, String user) throws Exception {
		PreparedStatement st = c.prepareStatement(PASSWORD_SQL);
		try {
			st.setString(1, user);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			st.close();
		}
	}

	private static Set<PrivilegePrincipal> queryPrivileges(Connection c, String user) throws Exception {
		Set<PrivilegePrincipal> set = new HashSet<PrivilegePrincipal>();
		PreparedStatement st = c.prepareStatement(PRIVILEGES_SQL);
		try {
			st.setString(1, user);
			st.setString(2, user);
			st.setString(3, user);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				set.add(new PrivilegePrincipal(rs.getString(1)));
		} finally {
			st.close();
		}
		return set;
	}

	public boolean commit() {
		if (privileges == null)
			return false;
		subject.getPrincipals().addAll(privileges);
		return true;
	}

	public boolean abort() {
		privileges = null;
		return true;
	}

	public boolean logout() {
		if (privileges != null)
			subject.getPrincipals().removeAll(privileges);
		privileges = null;
		return true;
	}
}
