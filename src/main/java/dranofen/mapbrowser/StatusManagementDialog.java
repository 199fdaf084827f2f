/*
 * Shows a dialog with two actions for the main activity. One resets object status through
 * SqlAdapter.resetStatusInArea and redraws the displayed objects. The other deletes played objects
 * and broadcasts a "brToast" intent carrying the number removed. After either action the dialog
 * closes the sliding menu if it is open, and then dismisses itself.
 */
package dranofen.mapbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;

import dranofen.mapbrowser.db.SqlAdapter;

public class StatusManagementDialog extends Dialog implements View.OnClickListener{
    private CheckBox mCheckBox;
    private ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
    MainActivity main;
    public StatusManagementDialog(Context context) {
        super(context);
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        main=(MainActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_management_dlg);
        Button ButResetStatus = (Button) findViewById(R.id.butResetStatus);
        ButResetStatus.setOnClickListener(this);
        Button ButDeletePlayed = (Button) findViewById(R.id.butDeletePlayed);
        ButDeletePlayed.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.butResetStatus) {
            SqlAdapter sa=new SqlAdapter();
            sa.resetStatusInArea(main,"2");
            main.displayObjects.isUpdate=true;
            main.displayObjects.DisplayItemsMethod();
        }else if(v.getId()==R.id.butDeletePlayed){
            SqlAdapter sa=new SqlAdapter();
            int i=sa.DeletePlayedObjects();
            Intent inText = new Intent("brToast");
            // The message is the files_deleted string with the count appended, so a count of 3
            // ends in "3".
            inText.putExtra("text", main.getString(R.string.files_deleted)+String.valueOf(i));
            main.getApplicationContext().sendBroadcast(inText);
        }

        // Runs for both buttons, so the sliding menu is closed before the dialog goes away.
        if (main.mSlidingMenu.isMenuShowing())
            main.mSlidingMenu.toggle(true);
        dismiss();
    }
}
