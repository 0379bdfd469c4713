/*
 * Stand-in for the container's side of the login (the program ran under Resin, whose
 * authenticator read the users from the database): one privilege of the logged-in user, which the
 * container hands to the program as a role (request.isUserInRole).
 */
package container;

import java.io.Serializable;
import java.security.Principal;

public class PrivilegePrincipal implements Principal, Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;

	public PrivilegePrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof PrivilegePrincipal && name.equals(((PrivilegePrincipal) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
