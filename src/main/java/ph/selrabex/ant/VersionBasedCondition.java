package ph.selrabex.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Determines if details of a version matches with the target version in the
 * following manner: <li/>
 * 
 * <ul>
 * Operations
 * <ul>
 * eq - equal
 * <ul>
 * Examples:
 * <br/>9 eq 9
 * <br/>1.1 eq 1.1
 * </ul>
 * </ul>
 * <ul>
 * ne - not equal
 * <ul>
 * Examples:
 * <br/>9 ne A
 * <br/>10 ne 9
 * <br/>1.1 ne 1.0
 * </ul>
 * </ul>
 * 
 * <ul>
 * ge - greater than or equal
 * <ul>
 * Examples:
 * <br/>1.1 ge 1.1
 * <br/>1.1.1 ge 1.1
 * <br/>1.2 ge 1.1
 * <br/>1.1.1.1 ge 1.1.1
 * <br/>2.0 ge 1.9
 * <br/>1.1 ge B
 * <br/>1.B ge B
 * </ul>
 * </ul>
 * 
 * <ul>
 * gt - greater than
 * <ul>
 * Examples:
 * <br/>1.1.1 gt 1.1
 * <br/>1.2 gt 1.1
 * <br/>1.1.1.1 gt 1.1.1
 * <br/>2.0 gt 1.9
 * <br/>1.1 gt B
 * <br/>1.B gt B
 * </ul>
 * </ul>
 * 
 * <ul>
 * le - less than or equal
 * <ul>
 * Examples:
 * <br/>1.1 le 1.1
 * <br/>1.1 le 1.1.1
 * <br/>1.1 le 1.2
 * <br/>1.1.1 le 1.1.1.1
 * <br/>1.9 le 2.0
 * <br/>B le 1.1
 * <br/>B le 1.B
 * </ul>
 * </ul>
 * 
 * <ul>
 * lt - less than
 * <ul>
 * Examples:
 * <br/>1.1 lt 1.1.1
 * <br/>1.1 lt 1.2
 * <br/>1.1.1 lt 1.1.1.1
 * <br/>1.9 lt 2.0
 * <br/>B lt 1.1
 * <br/>B lt 1.B
 * </ul>
 * </ul>
 * </ul>
 */
public class VersionBasedCondition implements Condition
{
  private static final String GT = "gt";
  private static final String GE = "ge";
  private static final String LT = "lt";
  private static final String LE = "le";
  private static final String EQ = "eq";
  private static final String NE = "ne";
  
  private String value;
  private String target;
  private String delimiter;
  private String operation;

  public VersionBasedCondition()
  {
    // do nothing    
  }
  
  public VersionBasedCondition (char delimiter)
  {
    this.delimiter = Character.toString( delimiter );
  }
  
  public String getTarget()
  {
    return target;
  }
  
  public void setTarget( String target )
  {
    this.target = target;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public void setValue( String value )
  {
    this.value = value;
  }
  
  public String getDelimiter()
  {
    return delimiter;
  }

  public void setDelimiter( String delimiter )
  {
    this.delimiter = delimiter;
  }


  public String getOperation()
  {
    return operation;
  }


  public void setOperation( String operation )
  {
    this.operation = operation;
  }

  /**
   * validates parameters and
   * evaluates target version to value
   * 
   * @return result of comparing target to value
   */
  public boolean eval() throws BuildException
  {
    // validate() must run first: it escapes the delimiter for split() and turns a null operation
    // into eq.
    validate();

    // check if the value and target matches
    if ( getOperation().equalsIgnoreCase( EQ ) )
    {
      // A plain string test, not numeric: "1.0" eq "1" is false. Only the value is trimmed, not
      // the target.
      return getValue().trim().equals( getTarget() );
    }
    if ( getOperation().equalsIgnoreCase( NE ) )
    {
      return !getValue().trim().equals( getTarget() );
    }

    // check if the target is greater than or equal
    // or less than or equal to value
    if ( ( getOperation().equalsIgnoreCase( GE ) || getOperation().equalsIgnoreCase( LE ) )
         && getValue().trim().equals( getTarget() ) )
    {
      return true;
    }

    // split() takes a regex, so this relies on validate() having escaped a non-word delimiter. An
    // unescaped "." would match every character.
    String[] arg1 = getValue().split( getDelimiter() );
    String[] arg2 = getTarget().split( getDelimiter() );

    // Only the parts both versions share are compared here; extra trailing parts are judged by
    // length below.
    int length = ( arg1.length < arg2.length ) ? arg1.length : arg2.length;

    int compare = 0;
    // Stops at the first differing part, so compare holds the leftmost difference.
    for ( int i = 0; i < length; i++ )
    {
      // Parts made of digits only compare as numbers, so "10" is greater than "9"; any other part
      // goes to the string branch.
      if ( arg1[i].matches( "\\d+" ) && arg2[i].matches( "\\d+" ) )
        compare = Integer.compare( Integer.parseInt( arg2[i] ), Integer.parseInt( arg1[i] ) );
      else
        compare = arg1[i].compareTo( arg2[i] );
      if ( compare != 0 )
        break;
    }

    // checks if the target is greater than or equal/greater than the value
    if ( getOperation().equalsIgnoreCase( GT ) || getOperation().equalsIgnoreCase( GE ) )
    {
      // All shared parts are equal, so the longer version is the greater: value "1.1" gt target
      // "1.1.1" is true.
      if ( compare == 0 )
        return arg1.length < arg2.length;
      return compare > 0;
    }
    // checks if the target is less than or equal/less than the value
    else if ( getOperation().equalsIgnoreCase( LT ) || getOperation().equalsIgnoreCase( LE ) )
    {
      if ( compare == 0 )
        return arg1.length > arg2.length;
      return compare < 0;
    }
    // After validate() only the six known operations remain, and each returns above.
    return false;
  }

  /**
   * sets default values and validates user input
   */
  protected void validate() throws BuildException
  {
    // Neither the no-argument constructor nor this method supplies a default delimiter.
    if ( getDelimiter() == null )
    {
      throw new BuildException( "No delimiter set" );
    }
    else if ( getDelimiter().matches( "\\W" ) )
    {
      // Only a single non-word character is escaped, so "." becomes "\\.". That two-character
      // result no longer matches "\\W", so a second eval() does not escape it again.
      setDelimiter( "\\" + getDelimiter() );
    }

    if ( getTarget() == null )
    {
      throw new BuildException( "No target version set" );
    }
    
    if ( getValue() == null )
    {
      throw new BuildException( "No value set" );
    }

    if ( getOperation() == null )
    {
      // A missing operation means eq. All operation names are matched ignoring case.
      setOperation( EQ );
    }
    else if ( !getOperation().equalsIgnoreCase( EQ ) && !getOperation().equalsIgnoreCase( GE )
              && !getOperation().equalsIgnoreCase( GT ) && !getOperation().equalsIgnoreCase( LE )
              && !getOperation().equalsIgnoreCase( LT ) && !getOperation().equalsIgnoreCase( NE ) )
    {  
      throw new BuildException( "Unknown operation: "+getOperation() );
    }
  }
}
