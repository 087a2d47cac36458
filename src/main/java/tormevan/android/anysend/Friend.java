/*
 * Holds a contact's name and email plus a loading flag, and orders friends by name through
 * compareTo.
 */
package tormevan.android.anysend;

public class Friend implements Comparable<Friend> {

	public String name;
	public String email;
	public boolean loading;
	
	public Friend( String name, String email ) {
		this.email = email;
		this.name = name;
		loading = false;
	}
	
	@Override
	public int compareTo( Friend another ) {
		return name.compareTo( another.name );
	}
}
