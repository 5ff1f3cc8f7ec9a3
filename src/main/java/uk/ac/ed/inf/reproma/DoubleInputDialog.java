/*
 * Modal SWT dialog that asks for a single number and returns it as a Double, or null on Cancel.
 * open builds a label, a text field and OK and Cancel buttons, and fills the field from any value
 * given through setValue. It then runs its own event loop until the shell is disposed. The
 * listeners share the value field: every edit re-parses it, OK, Return and Cancel all close the
 * shell, and only Cancel clears it before open returns.
 */
package uk.ac.ed.inf.reproma;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DoubleInputDialog extends Dialog {

	
	/**
	 * Shared between the listeners in open and its return value; null means no number.
	 */
	Double value = null;
	String title = "Double number input";
	
	public DoubleInputDialog (Shell parent) {
		super(parent);
	}
	
	public DoubleInputDialog (Shell parent, int style) {
    	super(parent, style);
	}
    
    public Double open(){
    	Shell parent = getParent();
        final Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);	
        shell.setText(title);
        shell.setLayout(new GridLayout(2, true));
        Label label = new Label(shell, SWT.NONE);
        label.setText(title+":");

        final Text texte = new Text(shell, SWT.SINGLE | SWT.BORDER);
        texte.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final Button buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText("  OK  ");
        buttonOK.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        
        Button buttonCancel = new Button(shell, SWT.PUSH);
        buttonCancel.setText("Cancel");
        
    	// Values below 1 and non-integers show two significant digits, and whole numbers show
    	// none: 1000.0 appears as 1000 and 0.5 as 0.50.
    	if (value!=null) {
    		if (value < 1.0) {
    			texte.setText(String.format("%.2g",value));
    		} else if (value - value.intValue() <1e-8) {
    			texte.setText(String.format("%.0f",value));
    		} else {
    			texte.setText(String.format("%.2g",value));
    		}
    		buttonOK.setEnabled(true);
    	}
        
        texte.addListener (SWT.Modify, new Listener () {
    		public void handleEvent (Event e) {
      			// A parse failure disables OK but leaves value at the last parsed number; a parsed
      			// number of zero or less is stored but does not change the state of OK.
      			try {
      				value = new Double(texte.getText());
      				if (value>0.0) buttonOK.setEnabled(true);
      			} catch (Exception ec) { 
      				buttonOK.setEnabled(false);
      			}
    			
    		}
    	});
        
        texte.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Return closes the dialog with whatever value currently holds, whatever the state
				// of OK.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					shell.dispose();
				} 
			}
		});
        
        buttonOK.addListener (SWT.Selection, new Listener () {
    		public void handleEvent (Event e) {
    			shell.dispose();
    		}
    	});
        
        buttonCancel.addListener (SWT.Selection, new Listener () {
    		public void handleEvent (Event e) {
    			// Cleared before closing, so open returns null.
    			value = null;
    			shell.dispose();
    		}
    	});

        shell.pack();
        //move to the center of the parent
        Point parentSize = parent.getSize();
        Point parentLocation = parent.getLocation();
        Point mySize = shell.getSize();

        // Centers on the parent: a 200x100 dialog over an 800x600 parent at (100,50) lands at
        // (400,300).
        shell.setLocation(parentLocation.x
                        + (parentSize.x - mySize.x) / 2, parentLocation.y
                        + (parentSize.y - mySize.y) / 2);        
        shell.open();
        Display display = parent.getDisplay();
        // Blocks the caller until a listener disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    	return value;
    }

	public void setValue(Double value) {
		this.value = value;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public static void main(String[] args) {

		Shell shell = new Shell();
		DoubleInputDialog did = new DoubleInputDialog(shell);
		did.setValue(1000.0);
        System.out.println(did.open());
        
	}
}
