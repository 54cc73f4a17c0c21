/*
 * Holds the details of one patch: its hash, file name, size, priority, descriptions, status,
 * timestamp and a map of component IDs to versions. The File constructor reads the file twice,
 * once to hash it and once to take the text from the comment marker on, which it parses as
 * properties. Identity rests on the hash alone, since equals and hashCode look at nothing else.
 * Instances are Serializable so PatchUtils can write and read whole lists of them.
 */
package ph.selrabex.patcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Contains a list of detected component versions
 * 
 */
public class Patch
  implements Serializable
{
  /**
   * Changing this value makes patch lists saved earlier fail to deserialize.
   */
  static final long serialVersionUID = -5648308099155821898L;
  
  // Status
  public static final String PENDING_INSTALL = "FOR INSTALL";
  public static final String PENDING_DOWNLOAD = "FOR DOWNLOAD";
  public static final String AVAILABLE = "AVAILABLE";
  public static final String DELETED = "DELETED";
  public static final String DOWNLOADED = "DOWNLOADED";
  public static final String APPLIED = "APPLIED";
  public static final String FAILED = "FAILED";

  // Priority (the lower the more important)
  public static final String CRITICAL = "CRITICAL";
  public static final String UPDATE = "UPDATE";
  public static final String PLUGIN = "PLUGIN";

  /**
   * hh with aa gives a 12-hour clock followed by the AM/PM marker.
   */
  private static final SimpleDateFormat FORMAT = new SimpleDateFormat( "d MMM yyyy hh:mm aa" );

  /**
   * The hash of the patch file
   */
  private String hash;

  private String fileName;

  private long size;

  private String priority;

  private String shortDescription;

  private String longDescription;

  private String status;

  private String timestamp;

  /**
   * Key-value map of component IDs and versions which must be present
   */
  private Map componentsMap;


  public Patch()
  {
    //no-args constructor
  }
  
  /**
   * Creates a  Patch object from the hash
   * 
   * @param hash
   */
  public Patch( String hash )
  {
    setHash( hash );
  }


  /**
   * Creates a patch object from a patch file
   * 
   * @param patchFile
   * @throws IOException
   */
  public Patch( File patchFile )
    throws IOException
  {
    // set file details
    setFileName( patchFile.getName() );
    setSize( patchFile.length() );
    // PatchUtils.hash reads the whole stream and returns the SHA-1 as 40 uppercase hex characters.
    setHash( PatchUtils.hash( new FileInputStream( patchFile ) ) );

    // get patch info from file comments
    String comment = PatchUtils.getPatchComments( new FileInputStream( patchFile ) );

    // Null means the file holds no comment marker, so descriptions, priority and components stay
    // null.
    if ( comment != null )
    {
      Properties p = new Properties();
      // The marker text begins with '#', so Properties reads that line as a comment and parses
      // only the key=value lines after it.
      p.load( new ByteArrayInputStream( comment.getBytes() ) );
  
      setLongDescription( p.getProperty( "long" ) );
      setShortDescription( p.getProperty( "short" ) );
      setPriority( p.getProperty( "priority" ) );
      
      // add component versions
      Map m = new HashMap();
      // Example: "a::1.0,b::2.1" yields {a=1.0, b=2.1}; a missing property gives "", which splits
      // into one empty entry.
      String[] components = p.getProperty( "component.versions", "" ).split( "," );
  
      for ( int i = 0; i < components.length; i++ )
      {
        // "a::1::x" keeps only a=1, and an entry without "::" such as "a" gives one element and is
        // skipped.
        String[] info = components[i].split( "::" );
        // skip entries without an ID::version pair
        if ( info.length > 1 )
          m.put( info[0], info[1] );
      }
      
      // The map stays null rather than empty when no valid entry was found.
      if ( m.size() > 0 )
      {
        setComponentsMap( m );
      }      
    }
  }


  public boolean equals( Object o )
  {
    if ( o == this )
      return true;
    
    if ( o instanceof Patch )
    {
      Patch p = (Patch) o;
      // Two patches with null hashes count as equal; status and file name are ignored.
      return getHash() == null ? p.getHash() == null : getHash().equals( p.getHash() );
    }
    
    return false;
  }


  public int hashCode()
  {
    // Matches equals, so patches with one hash share a hash code.
    return getHash() == null ? 0 : getHash().hashCode();
  }


  public String toString()
  {
    return getFileName() + "[" + getHash() + "]";
  }


  public String getHash()
  {
    return hash;
  }


  public void setHash( String hash )
  {
    this.hash = hash;
  }


  public String getFileName()
  {
    return fileName;
  }


  public void setFileName( String fileName )
  {
    this.fileName = fileName;
  }


  public long getSize()
  {
    return size;
  }


  public void setSize( long size )
  {
    this.size = size;
  }


  public String getPriority()
  {
    return priority;
  }


  public void setPriority( String priority )
  {
    this.priority = priority;
  }


  public String getShortDescription()
  {
    return shortDescription;
  }


  public void setShortDescription( String shortDescription )
  {
    this.shortDescription = shortDescription;
  }


  public String getLongDescription()
  {
    return longDescription;
  }


  public void setLongDescription( String longDescription )
  {
    this.longDescription = longDescription;
  }


  public String getStatus()
  {
    return status;
  }


  public void setStatus( String status )
  {
    this.status = status;
  }


  public void setTimestamp( Date date )
  {
    // The date is stored only as formatted text.
    timestamp = FORMAT.format( date );
  }


  public String getTimestamp()
  {
    return timestamp;
  }


  public Map getComponentsMap()
  {
    return componentsMap;
  }


  public void setComponentsMap( Map componentsMap )
  {
    this.componentsMap = componentsMap;
  }
}
