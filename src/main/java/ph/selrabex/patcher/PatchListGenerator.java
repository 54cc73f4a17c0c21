/*
 * Command-line tool that either lists a saved patch list or builds a new one from patch files.
 * With one argument it deserializes the list and prints each patch's hash, file name and status;
 * with more it makes a Patch from each file after the first and serializes them all to the first
 * path. The patch list field is created lazily by add or createPatchList, so getPatchList returns
 * null before either runs.
 */
package ph.selrabex.patcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Generates a list of patches
 * 
 */
public class PatchListGenerator
{
  private List<Patch> patchList;

  public void add( File patchFile )
    throws IOException
  {
    if ( patchList == null ) patchList = new ArrayList<>();
    
    Patch patch = new Patch( patchFile );
    patchList.add( patch );

    // Prints "null" for patches whose file carries no short description.
    System.out.println( "Added Patch [" + patch.getHash() + "] : " + patch.getShortDescription() );
  }
  

  public void createPatchList( File patchListFile )
    throws IOException
  {
    if ( patchList == null ) patchList = new ArrayList<>();
    // Without any earlier add, an empty list is written.
    PatchUtils.savePatchList( patchListFile, patchList  );
    System.out.println( "PatchList Saved at " + patchListFile.getAbsolutePath() );
  }


  public List<Patch> getPatchList()
  {
    return patchList;
  }

  public void listPatch( File file )
    throws IOException
  {
    FileInputStream inStream = null;
    try
    {
      inStream = new FileInputStream( file );
      // This local list shadows the field, so listing leaves the generator's own list untouched.
      List patchList = PatchUtils.loadPatchList( inStream );
      Patch p = null;
      
      for ( int i = 0; i < patchList.size(); i++ )
      {
        p = (Patch) patchList.get( i );
        // The File constructor never sets a status, so lists built by this tool print null here.
        System.out.println( "Patch [" + p.getHash() + "] " + p.getFileName() + " - " + p.getStatus() );
      }
    }
    finally
    {
      if ( inStream != null ) inStream.close();
    }
  }


  /**
   * @param args a patch list file to list, or a patch list file followed by
   * the patch files to add to it
   */
  public static void main( String[] args )
  {
    if ( args.length > 0 )
    {
      PatchListGenerator patchMaker = new PatchListGenerator();

      // Exactly one argument means list; two or more means build.
      if ( args.length == 1 )
      {
        String patchListFile = args[0];
        
        // list the patches in a patchlist
        try
        {
          patchMaker.listPatch( new File( patchListFile ) );
        }
        catch ( Exception e )
        {
          System.out.println( "Error in listing " + patchListFile + " : " + e.getMessage() );
          e.printStackTrace();
        }
      }
      else
      {
        // creates a patchlist file
        try
        {
          File patchListFile = new File( args[0] );
          
          // The absolute form ensures a bare file name still has a parent directory.
          File dir = patchListFile.getAbsoluteFile().getParentFile();
          if ( !dir.exists() ) dir.mkdirs();
          
          for ( int i = 1; i < args.length; i++ )
          {
            // An error on any file jumps to the catch below, so nothing is saved for that run.
            patchMaker.add( new File( args[i] ) );
          }
          
          patchMaker.createPatchList( patchListFile );
        }
        catch ( Exception e )
        {
          System.out.println( "Error in creating patchList : " + e.getMessage() );
          e.printStackTrace();
        }
      }
    }
    else
    {
      System.out.println( "PatchListGenerator <patchListFile> [patchFile1] [patchFile2] ..." );
    }
  }

}
