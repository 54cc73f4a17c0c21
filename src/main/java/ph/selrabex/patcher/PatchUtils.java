package ph.selrabex.patcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Contains utilities for using patches
 * 
 */
public class PatchUtils
{
  /**
   * A status's index sets its sort order in comparePatch(). A status not listed gets -1 and sorts
   * before all others.
   */
  public static final List STATUS_ORDER = Collections.unmodifiableList( Arrays.asList( new String[] {
      Patch.PENDING_DOWNLOAD, Patch.AVAILABLE, Patch.FAILED, Patch.PENDING_INSTALL, Patch.DOWNLOADED,
      Patch.APPLIED, Patch.DELETED } ) );

  /**
   * Most important first, matching the Patch priority constants.
   */
  public static final List PRIORITY_ORDER = Collections.unmodifiableList( Arrays.asList( new String[] {
      Patch.CRITICAL, Patch.UPDATE, Patch.PLUGIN } ) );

  /**
   * getPatchComments() returns text from the first occurrence of this marker to the end of the
   * file.
   */
  private static final String COMMENT_MARKER = "# PATCH_INFO #";

  /**
   * Classes that may appear in a serialized patch list
   */
  private static final ObjectInputFilter PATCH_LIST_FILTER = ObjectInputFilter.Config.createFilter(
      "java.lang.*;java.util.*;ph.selrabex.patcher.Patch;!*" );


  /**
   * Loads the patch list from a stream
   * 
   * @param in the stream where the PatchList can be accessed
   * @return list of available patches
   * @throws IOException when the patch list cannot be read
   */
  public static synchronized List loadPatchList( InputStream in ) throws IOException
  {
    try
    {
      if ( !( in instanceof BufferedInputStream ) ) in = new BufferedInputStream( in );
  
      ObjectInputStream objectIn = new ObjectInputStream( in );
      // The filter has to be set before any object is read.
      objectIn.setObjectInputFilter( PATCH_LIST_FILTER );
      return (List) objectIn.readObject();
    }
    catch ( IOException e )
    {
      // IOExceptions, including a filter rejection, pass through unchanged. Other failures such as
      // a missing class or a bad cast become IOException with the message only.
      throw e;
    }
    catch ( Exception e )
    {
      throw new IOException( e.getMessage() );
    }
  }


  /**
   * Saves a patch list in a stream
   * 
   * @param out the stream where the PatchList is to be written to
   * @param patchList list of available patches
   * @throws IOException
   */
  public static synchronized void savePatchList( OutputStream out, List patchList ) throws IOException
  {
    if ( !( out instanceof BufferedOutputStream ) ) out = new BufferedOutputStream( out );
    new ObjectOutputStream( out ).writeObject( patchList );
  }


  public static synchronized void savePatchList( File file, List patchList ) throws IOException
  {
    OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) );
    
    try
    {
      savePatchList( out, patchList );
    }
    finally
    {
      // Runs even when writing fails, so the file handle is released.
      out.close();  
    }
  }
   

  /**
   * Check if stream is a valid patch
   * 
   * @param p the patch object
   * @param in stream of patch file
   * @return returns true if the validation succeeded
   * @throws IOException
   */
  public static boolean verifyPatch( Patch p, InputStream in ) throws IOException
  {
    String hash = hash( in );

    // The patch must already have a hash. Both sides are uppercase hex from hash().
    return p.getHash().equals( hash );
  }


  /**
   * Gets the sha-1 hash of the stream
   * 
   * @param in the stream where the hash is calculated to
   * @return the sha-1 hash
   * @throws IOException
   */
  public static String hash( InputStream in ) throws IOException
  {
    try
    {
      MessageDigest d = MessageDigest.getInstance( "SHA-1" );

      // Get hash of patch
      int b;
      // Reads one byte at a time to end of stream; the stream is left open.
      while ( ( b = in.read() ) != -1 )
      {
        d.update( (byte) b );
      }

      byte[] hash = d.digest();
      // SHA-1 gives 20 bytes, which is 40 hex characters.
      StringBuffer sb = new StringBuffer( 40 );

      // Create the hash
      for ( int i = 0; i < hash.length; i++ )
      {
        // The byte is sign-extended to an int, and the mask keeps only the high nibble: 0xAB gives
        // 'A', then 'B', so "AB".
        int d1 = ( hash[i] >>> 4 ) & 0xf;
        char c1 = (char) ( d1 + ( d1 < 10 ? '0' : 'A' - 10 ) );
        int d2 = hash[i] & 0xf;
        char c2 = (char) ( d2 + ( d2 < 10 ? '0' : 'A' - 10 ) );
        sb.append( c1 ).append( c2 );
      }

      return sb.toString();
    }
    catch ( NoSuchAlgorithmException e )
    {
      // Every Java platform must provide SHA-1, so its absence is treated as an internal error.
      throw new InternalError( e.getMessage() );
    }
  }


  /**
   * Creates a new list where each patch matches the status
   * 
   * @param patches
   * @param status
   * @return the patches whose status is one of <code>status</code>
   */
  public static List filterList( List patches, String[] status )
  {
    List list = new ArrayList();

    for ( Iterator itr = patches.iterator(); itr.hasNext(); )
    {
      boolean ok = false;
      Patch p = (Patch) itr.next();

      for ( int i = 0; i < status.length; i++ )
      {
        // A patch with a null status never matches. Kept patches stay in their original order.
        if ( status[i].equals( p.getStatus() ) )
        {
          ok = true;
          break;
        }
      }

      if ( ok ) list.add( p );
    }

    return list;
  }


  /**
   * Accesses the comments inside a stream
   * 
   * @param in
   * @return the text from the comment marker on, or null if there is none
   * @throws IOException
   */
  public static String getPatchComments( InputStream in )
    throws IOException
  {
    BufferedInputStream bufferedInStream = null;
    if ( !( in instanceof BufferedInputStream ) )
    {
      bufferedInStream = new BufferedInputStream( in );
    }
    else
    {
      bufferedInStream = (BufferedInputStream ) in;
    }

    // available() only sizes the initial buffer; the whole stream is read regardless.
    ByteArrayOutputStream out = new ByteArrayOutputStream( bufferedInStream.available() );
    int b;

    while ( ( b = bufferedInStream.read() ) != -1 )
      out.write( b );
    out.flush();

    String comments = null;
    // Decodes with the platform default charset.
    String s = new String( out.toByteArray() );
    int index = s.indexOf( COMMENT_MARKER );

    if ( index >= 0 ) comments = s.substring( index );

    return comments;
  }


  /**
   * Compares two Patch objects
   * 
   * @param p1
   * @param p2
   * @param order PRIORITY_ORDER to rank priorities, or a list that ranks statuses
   * @return the comparison result
   */
  public static int comparePatch( Patch p1, Patch p2, List order )
  {
    if ( order == null )
    {
      // Without an order, patches sort by short description, case-sensitive.
      return p1.getShortDescription().compareTo( p2.getShortDescription()  );
    }
    else
    {
      // PRIORITY_ORDER ranks the patches' priorities: CRITICAL sorts before PLUGIN.
      if ( order == PRIORITY_ORDER )
        return Integer.compare( order.indexOf( p1.getPriority() ), order.indexOf( p2.getPriority() ) );
      // Any other order ranks their statuses: AVAILABLE (index 1) sorts before APPLIED (index 5).
      return Integer.compare( order.indexOf( p1.getStatus() ), order.indexOf( p2.getStatus() ) );
    }
  }
}
