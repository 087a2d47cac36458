/*
 * Holds a peer's current name, the name it was first stored under, its uuid and whether its
 * transfers are accepted.
 */
package tormevan.android.anysend;

public class User implements Comparable<User> {
	
	public String name;
	public String oldName;
	public boolean accept_transfer;
	public String uuid;
	
    public User(String name, String oldname, boolean accept_transfer, String uuid) {
    	this.name = name;
    	this.oldName = oldname;
    	this.accept_transfer = accept_transfer;
    	this.uuid = uuid;
    }

    public User(String name, boolean accept_transfer, String uuid) {
    	this(name, "", accept_transfer, uuid);
    }
    
	@Override
	public int compareTo(final User another) {
		// Users sort by current name, case-sensitively.
		return name.compareTo(another.name);
	}
  }
