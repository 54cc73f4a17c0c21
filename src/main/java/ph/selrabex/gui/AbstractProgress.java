package ph.selrabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Provides a progress bar GUI. When extending this class, override the run()
 * method with your own processing logic. IMPORTANT: only modify GUI within
 * open() and close() methods
 * 
 */
public abstract class AbstractProgress extends JDialog
  implements Runnable
{
  /**
   * padding text placed around the message and the progress bar
   */
  private static final String PADDING = "    ";

  /**
   * Message to display in the progress bar
   */
  private String label;

  private JProgressBar bar;

  private JLabel messageLabel = new JLabel();

  private JButton cancelButton = new JButton();
  
  private volatile boolean canceled = false;
  
  /**
   * indicates whether close() is called before open()
   */
  private boolean closed = false;
  
  private boolean cancelable = true;

  private int counter;

  private int size;


  public abstract void run();
  
  /**
   * Increments the internal counter by an amount equal to
   * <code>increment</code> and sets the progress bar to its status
   * 
   * @param increment
   */
  public void increment( int increment )
  {
    // bar only exists after open(), so calling this before open() throws NullPointerException. The
    // counter is cumulative: label "Files", counter 3, size 10 shows "    Files 3 of 10    ".
    counter += increment;
    messageLabel.setText( PADDING + label + " " + counter + " of " + size + PADDING );
    messageLabel.repaint();
    bar.setValue( counter );
  }


  /**
   * Cancels the process
   */
  public void cancel()
  {
    // Only sets the flag. run() has to poll isCanceled(); nothing stops the thread or closes the
    // dialog.
    canceled = true;
  }


  /**
   * Closes the progress bar
   */
  public void close()
  {
    // The flag is set before disposing so that an open() still running skips setVisible().
    closed = true;
    if ( isVisible() )
      dispose();
  }


  /**
   * Builds and shows the progress dialog, unless close() was already called
   * 
   * @param title the dialog title
   * @param label message to display in the progress bar
   */
  public void open( String title, String label )
  {
    this.label = label;
    
    // The window's close button does nothing; the dialog goes away only through close().
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );

    messageLabel.setForeground( Color.DARK_GRAY );
    // The bar is created before the closed check so that setSize(int) and increment() still work
    // when close() came first.
    bar = new JProgressBar();
    bar.setValue( 0 );
    bar.setIndeterminate( true );
    
    if ( closed )
      return;
    setTitle( title );

    Container c = getContentPane();
    Panel pnlText = new Panel( new GridLayout( 2, 1, 5, 5 ) );
    pnlText.add( new JLabel( PADDING ) );

    messageLabel.setHorizontalAlignment( SwingConstants.LEFT );
    messageLabel.setText( PADDING + label );
    pnlText.add( messageLabel );
    c.add( pnlText, BorderLayout.NORTH );

    Panel pnlBar = new Panel();
    pnlBar.add( bar );
    c.add( pnlBar, BorderLayout.CENTER );

    c.add( new JLabel( PADDING ), BorderLayout.EAST );
    c.add( new JLabel( PADDING ), BorderLayout.WEST );

    cancelButton.setText( "Cancel" );
    // cancelable is read only here, so setCancelable() after open() does not change the button.
    cancelButton.setEnabled( cancelable );
    cancelButton.addActionListener( new ActionListener()
    {

      public void actionPerformed( ActionEvent e )
      {
        cancel();
      }
    } );

    Panel pnlCancel = new Panel();
    pnlCancel.add( cancelButton );
    c.add( pnlCancel, BorderLayout.SOUTH );

    this.pack();
    // The two-argument call resolves to the window's own setSize, not the one-argument override
    // below. It replaces the packed size.
    setSize( 178, 130 );
    setResizable( false );

    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle frame = this.getBounds();
    // Uses the bounds after the fixed size: a 1920x1080 screen with a 178x130 dialog gives (871,
    // 475).
    setLocation( ( screen.width - frame.width ) / 2, ( screen.height - frame.height ) / 2 );
    
    // Checked again because close() may be called while the dialog is being built.
    if ( closed )
      return;
    setVisible( true );
  }


  /**
   * Shows a pop up message box
   * 
   * @param message popup message
   * @param type JOptionPane.ERROR_MESSAGE, JOptionPane.INFORMATION_MESSAGE etc
   * @param timeout disposes of the popup message after
   * <code>timeout</code> milliseconds
   */
  public void popUp( final String message, int type, final long timeout )
  {
    // No choice is asked for, so the result is dropped.
    popUp( message, type, JOptionPane.DEFAULT_OPTION, 0, timeout );
  }


  /**
   * Shows a pop up message box and returns the value from the user's action
   * 
   * @param message popup message
   * @param type JOptionPane.ERROR_MESSAGE, JOptionPane.INFORMATION_MESSAGE etc
   * @param option for JOptionPane.YES_NO_OPTION etc
   * @param defaultValue value returned when the user made no choice
   * @param timeout disposes of the popup message after
   * <code>timeout</code> milliseconds
   * 
   * @see javax.swing.JOptionPane
   */
  public int popUp( final String message, int type, int option, int defaultValue, final long timeout )
  {
    final JOptionPane pop = new JOptionPane( message, type, option );

    String title = null;
    switch ( type )
    {
      case JOptionPane.ERROR_MESSAGE :
        title = "Error";
        break;
      case JOptionPane.WARNING_MESSAGE :
        title = "Warning";
        break;
      case JOptionPane.QUESTION_MESSAGE :
        title = "Question";
        break;
      default :
        title = "Information";
    }
    // Each popup gets its own hidden parent. Disposing the parent also disposes the dialog it
    // owns, which is how the timer closes it.
    final JFrame popParent = new JFrame( title );
    final JDialog popDialog = pop.createDialog( popParent, title );

    // Timeout timer
    if ( timeout > 0 )
      new Thread()
      {

        public void run()
        {
          long start = System.currentTimeMillis();
          // Polls every 500 ms, so closing can lag the timeout by up to that. It stops early once
          // the user has chosen, but still disposes the parent.
          while ( System.currentTimeMillis() - start < timeout )
          {
            try
            {
              if ( JOptionPane.UNINITIALIZED_VALUE == pop.getValue() )
                Thread.sleep( 500 );
              else
                break;
            }
            catch ( InterruptedException e )
            { /* do nothing */
            }
          }
          popParent.dispose();
        }
      }.start();

    // Show pop message
    popDialog.setVisible( true );

    // With no timer thread the modal dialog waits for the user, and the parent is released here.
    if ( timeout == 0 )
      popParent.dispose();
    Object output = pop.getValue();
    // Anything but an Integer, such as a timeout or no choice, yields defaultValue.
    if ( output instanceof Integer )
      return ( (Integer) output ).intValue();
    else
      return defaultValue;
  }


  /**
   * Sets the maximum size of the progress bar
   * 
   * @param size the maximum size
   */
  public void setSize( int size )
  {
    this.size = size;
    // Requires open() first, since bar is created there.
    bar.setMaximum( size );
    // A size of zero or less leaves the bar indeterminate.
    bar.setIndeterminate( size <= 0 );
  }


  /**
   * @return whether the process is canceled
   */
  public boolean isCanceled()
  {
    return canceled;
  }


  /**
   * @param cancelable whether the progress bar can be canceled
   */
  public void setCancelable( boolean cancelable )
  {
    this.cancelable = cancelable;
  }
}
