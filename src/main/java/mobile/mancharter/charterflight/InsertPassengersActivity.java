/*
 * Collects passenger details for a charter booking and saves them before reservation continues.
 * onCreate reads the comma-separated adult, child and infant counts from the ninth search
 * parameter. It loads saved passengers from DBHelper into a picker list, then builds one inflated
 * form block per passenger, storing each block's view id in the ClassPassengers entry at the same
 * index so validation, reading and prefilling can all walk the view tree from that id. On submit
 * the forms are validated, read back into classPassengers, inserted or updated in the database by
 * NID, and published through the static getPassengersList. ReserveActivity is then started with
 * the same search parameters.
 */
package mobile.mancharter.charterflight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mobile.mancharter.charterflight.my_extendeds.MyEditView;
import mobile.mancharter.charterflight.my_extendeds.MyFancyButton;
import mobile.mancharter.charterflight.my_extendeds.MyTextView;

public class InsertPassengersActivity extends ActionBarActivity implements Animation.AnimationListener {
    String passengersCounts = "";
    /**
     * Counts parsed in onCreate from a string such as "2,1,0"; their sum sizes n_flags and
     * classPassengers, and displayForms() builds forms in adult, child, infant order.
     */
    int adl = 0;
    int chd = 0;
    int inf = 0;
    /**
     * One entry per form, indexed in display order; CreateLayout sets only vID and Type, and the
     * remaining fields are filled from the views when the user submits.
     */
    ClassPassengers[] classPassengers;
    /**
     * Items for each form's saved-passenger spinner, with a placeholder at position 0 and database
     * row k at position k + 1; stays null when the table is empty, so those spinners get no
     * adapter.
     */
    ArrayList<PassengerSpinnerList> pspList;
    Animation animTogether;
    DBHelper mydb;
    /**
     * Static so the next screen can read the submitted passengers through getPassengersList after
     * this activity starts it; null until a submit reaches the publishing step.
     */
    static ClassPassengers[] classPassengersInfos;
    /**
     * Replaced in onCreate by the intent's array; only index 8 is read here, and the whole array
     * is forwarded unchanged to ReserveActivity.
     */
    String[] searchparam = new String[10];
    boolean[] n_flags;
    /**
     * Saved passengers in cursor order, so a saved-passenger spinner position p above 0 maps to
     * element p - 1; null when the table is empty.
     */
    ClassPassengers[] cSpinnerPassengersList;

    /**
     * Returns whatever gotoReserveActivity last published; because the field is static the value
     * outlives this activity instance.
     */
    public static ClassPassengers[] getPassengersList() {
        return classPassengersInfos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_passengers);

        // Must follow setContentView, since setWarningText looks up tvWarning in this layout.
        setWarningText();

        // The launching intent must carry extras with a "searchparam" array of at least nine
        // entries, otherwise onCreate throws here or on the next read.
        searchparam = getIntent().getExtras().getStringArray("searchparam");
        mydb = new DBHelper(this);

        passengersCounts = searchparam[8];

        // Needs three integer parts; fewer parts or non-numeric text throw and stop onCreate.
        String[] parts = passengersCounts.split(",");
        adl = Integer.parseInt(parts[0]);
        chd = Integer.parseInt(parts[1]);
        inf = Integer.parseInt(parts[2]);

        n_flags = new boolean[adl + chd + inf];
        for (int i = 0; i < n_flags.length; i++) {
            n_flags[i] = false;
        }

        // The listener callbacks below are all empty, so registering it has no visible effect.
        animTogether = AnimationUtils.loadAnimation
                (getApplicationContext(), R.anim.together);
        animTogether.setAnimationListener(this);

        // Must run before displayForms(), because CreateLayout attaches the saved-passenger adapter only
        // when pspList is already filled.
        setData();

        displayForms();
    }

    /**
     * Makes the bracketed part of the help string a link that opens LawCharteriActivity inside the
     * app.
     */
    public void setWarningText() {
        String helpText = getString(R.string.help_insert_pass2);

        SpannableString spannedText = new SpannableString(helpText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                Intent gotoLaw = new Intent(InsertPassengersActivity.this, LawCharteriActivity.class);
                startActivity(gotoLaw);
            }

            // Keeps the span's other link styling but drops the underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span runs from the first "[" through the first "]" inclusive, hence the +1 on an
        // exclusive end; a string lacking either bracket gives indexOf -1 and setSpan throws.
        spannedText.setSpan(clickableSpan, helpText.indexOf("["), helpText.indexOf("]") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        MyTextView txtWarning = (MyTextView) findViewById(R.id.tvWarning);
        txtWarning.setText(spannedText);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // hides the press color on the link.
        txtWarning.setMovementMethod(LinkMovementMethod.getInstance());
        txtWarning.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Builds a fresh help dialog on every call; Close cancels it and the other button opens the
     * law page through gotoLaw, leaving the dialog open.
     */
    public void MyDia() {
        // Create custom dialog object
        final Dialog dialog = new Dialog(InsertPassengersActivity.this, R.style.myDialog);
        // To set a title for this Dialog
        dialog.setTitle(getApplicationContext().getString(R.string.help_reserve));
        //Put the Dialog to the layout
        dialog.setContentView(R.layout.dialog_help_insert_passengers);
        // Set the Buttons
        MyFancyButton btnCloseDialog = (MyFancyButton) dialog.findViewById(R.id.btnCloseDialog);
        MyFancyButton btnShowLaw = (MyFancyButton) dialog.findViewById(R.id.btnShowLaw);

        // Set onClick listener for the button
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog
                dialog.cancel();
            }
        });
        btnShowLaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLaw(v);
            }
        });

        // A failure while showing is logged as a warning and not rethrown.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.w("Error", e.toString());
        }
    }

    /**
     * The View argument is not used; the signature matches a click handler.
     */
    public void gotoHelp(View view) {
        MyDia();
    }

    /*
        Open the charter law page in a browser.
     */
    public void gotoLaw(View view) {
        // ACTION_VIEW with the BROWSABLE category hands the page to an app that can open web
        // links; startActivity throws ActivityNotFoundException if none is installed.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse("http://flightrules.example/LawCharteri.html"));
        view.getContext().startActivity(i);
    }

    /*
        INSERT or UPDATE the data from fields to database.
     */
    private void insertToDB() {
        // For each passenger, looks up the NID and inserts a row when it is absent or updates the
        // existing row otherwise, with the same arguments in both branches. Dates are stored as
        // "Y/M/D", e.g. parts 1990, 5 and 9 give "1990/5/9", the same form setData splits back
        // apart. Nationality and passport date are written only when spNationality is above 0,
        // otherwise empty strings.
        try {
            for (int i = 0; i < classPassengers.length; i++) {
                // Two forms sharing one NID both reach the database in turn, so the later one
                // overwrites the row the earlier one wrote.
                boolean isExists = mydb.PassengersSelectByNID(classPassengers[i].NID);
                if (!isExists) {
                    // Rank + 1 is written; nothing in this class sets Rank on form entries, so it
                    // is the default 0 here.
                    mydb.PassengersInsert(
                            classPassengers[i].FirstName,
                            classPassengers[i].LastName,
                            classPassengers[i].FirstNameEn,
                            classPassengers[i].LastNameEn,
                            classPassengers[i].NID,
                            classPassengers[i].BirthDateY + "/" +
                                    classPassengers[i].BirthDateM + "/" +
                                    classPassengers[i].BirthDateD,
                            classPassengers[i].Gender,
                            (classPassengers[i].spNationality > 0) ? classPassengers[i].Nationality : "",
                            (classPassengers[i].spNationality > 0) ? classPassengers[i].PassportExpireDateY + "/" +
                                    classPassengers[i].PassportExpireDateM + "/" +
                                    classPassengers[i].PassportExpireDateD : "",
                            classPassengers[i].Rank + 1
                    );
                } else {
                    mydb.PassengersUpdate(
                            classPassengers[i].FirstName,
                            classPassengers[i].LastName,
                            classPassengers[i].FirstNameEn,
                            classPassengers[i].LastNameEn,
                            classPassengers[i].NID,
                            classPassengers[i].BirthDateY + "/" +
                                    classPassengers[i].BirthDateM + "/" +
                                    classPassengers[i].BirthDateD,
                            classPassengers[i].Gender,
                            (classPassengers[i].spNationality > 0) ? classPassengers[i].Nationality : "",
                            (classPassengers[i].spNationality > 0) ? classPassengers[i].PassportExpireDateY + "/" +
                                    classPassengers[i].PassportExpireDateM + "/" +
                                    classPassengers[i].PassportExpireDateD : "",
                            classPassengers[i].Rank + 1
                    );
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so later passengers are not saved, and the caller is
            // not told.
            e.printStackTrace();
        }
    }

    /**
     * Submit handler: validates, copies every form into classPassengers, saves, publishes the
     * array and opens ReserveActivity, in that order.
     */
    public void gotoReserveActivity(View v) {
        // Stops at the first invalid field, which validateFields has already marked and focused.
        if (!validateFields())
            return;

        // Each entry's vID locates its own form; the boolean returned by getAllData is not
        // checked.
        for (int i = 0; i < classPassengers.length; i++) {
            getAllData(classPassengers[i].vID, i);
        }

        try {
            // Pauses the calling thread for two seconds before saving; an interrupt only prints
            // the trace and continues.
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Insert data to DataBase
        insertToDB();

        // Publishes the same array reference, not a copy, so later changes to classPassengers are
        // visible through getPassengersList.
        classPassengersInfos = classPassengers;

        Intent gotoReserve = new Intent(this, ReserveActivity.class);
        gotoReserve.putExtra("searchparam", searchparam);

        startActivity(gotoReserve);
    }

    /**
     * Depth-first search for the first MyEditView that is empty or out of range; it sets the error
     * text on it and returns it, or returns null when every field passes. Ranges are day 1–31,
     * month 1–12 and year 1296–2100, so month "13" fails while day "31" passes regardless of
     * month.
     */
    private MyEditView traverseEditTexts(ViewGroup v) {
        MyEditView retValue = null;
        for (int i = 0, count = v.getChildCount(); i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof MyEditView) {
                MyEditView editText = (MyEditView) child;
                // An empty field inside a hidden section gets no error and the search continues
                // past it.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    // Only fields whose grandparent LinearLayout is visible are checked; the cast
                    // requires every MyEditView's grandparent to be a LinearLayout.
                    if (((LinearLayout) editText.getParent().getParent()).getVisibility() == View.VISIBLE) {
                        editText.setError(getString(R.string.field_is_empty));
                        retValue = editText;
                        break;
                    }
                } else {
                    // Birth and passport dates share the day rule, and the same pairing applies to
                    // months and years below.
                    if (editText.getId() == R.id.evBirthDateD || editText.getId() == R.id.evPassportExpireDateD) {
                        if ((Integer.parseInt(editText.getText().toString()) < 1 ||
                                Integer.parseInt(editText.getText().toString()) > 31) &&
                                ((LinearLayout) editText.getParent().getParent()).getVisibility() == View.VISIBLE) {
                            editText.setError(getString(R.string.field_has_invalid_data));
                            retValue = editText;
                            break;
                        }
                    } else if (editText.getId() == R.id.evBirthDateM || editText.getId() == R.id.evPassportExpireDateM) {
                        if ((Integer.parseInt(editText.getText().toString()) < 1 ||
                                Integer.parseInt(editText.getText().toString()) > 12) &&
                                ((LinearLayout) editText.getParent().getParent()).getVisibility() == View.VISIBLE) {
                            editText.setError(getString(R.string.field_has_invalid_data));
                            retValue = editText;
                            break;
                        }
                    } else if (editText.getId() == R.id.evBirthDateY || editText.getId() == R.id.evPassportExpireDateY) {
                        if ((Integer.parseInt(editText.getText().toString()) < 1296 ||
                                Integer.parseInt(editText.getText().toString()) > 2100) &&
                                ((LinearLayout) editText.getParent().getParent()).getVisibility() == View.VISIBLE) {
                            editText.setError(getString(R.string.field_has_invalid_data));
                            retValue = editText;
                            break;
                        }
                    }
                }
            } else if (child instanceof ViewGroup) {
                // A field found in a nested group ends the outer loop at once, so only the first
                // failure in tree order is marked.
                retValue = traverseEditTexts((ViewGroup) child);
                if (retValue != null) {
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Validates every form in one pass by walking listPassengers; the failing field gets focus so
     * its error text shows.
     */
    private boolean validateFields() {
        ViewGroup parent = (ViewGroup) findViewById(R.id.listPassengers);
        EditText emptyField = traverseEditTexts(parent);
        if (emptyField != null) {
            emptyField.requestFocus();
        }
        return emptyField == null;
    }

    /**
     * Copies each recognised view's value into classPassengers[index], matching views by id and
     * ignoring any others. Nothing here sets retValue except the recursive call, so it always
     * returns null and the whole tree is visited.
     */
    private View traverseViews(ViewGroup v, int index) {
        View retValue = null;
        for (int i = 0, count = v.getChildCount(); i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof MyEditView) {
                MyEditView editText = (MyEditView) child;
                if (editText.getId() == R.id.evFirstName) {
                    classPassengers[index].FirstName = editText.getText().toString();
                } else if (editText.getId() == R.id.evLastName) {
                    classPassengers[index].LastName = editText.getText().toString();
                } else if (editText.getId() == R.id.evFirstNameEn) {
                    classPassengers[index].FirstNameEn = editText.getText().toString();
                } else if (editText.getId() == R.id.evLastNameEn) {
                    classPassengers[index].LastNameEn = editText.getText().toString();
                } else if (editText.getId() == R.id.evNID) {
                    classPassengers[index].NID = editText.getText().toString();
                } else if (editText.getId() == R.id.evBirthDateY) {
                    classPassengers[index].BirthDateY = editText.getText().toString();
                } else if (editText.getId() == R.id.evBirthDateM) {
                    classPassengers[index].BirthDateM = editText.getText().toString();
                } else if (editText.getId() == R.id.evBirthDateD) {
                    classPassengers[index].BirthDateD = editText.getText().toString();
                } else if (editText.getId() == R.id.evPassportExpireDateY) {
                    classPassengers[index].PassportExpireDateY = editText.getText().toString();
                } else if (editText.getId() == R.id.evPassportExpireDateM) {
                    classPassengers[index].PassportExpireDateM = editText.getText().toString();
                } else if (editText.getId() == R.id.evPassportExpireDateD) {
                    classPassengers[index].PassportExpireDateD = editText.getText().toString();
                }
            } else if (child instanceof RadioButton) {
                // Only the checked button writes Gender; with neither checked, Gender keeps its
                // earlier value, "" at first.
                RadioButton rb = (RadioButton) child;
                if (rb.isChecked()) {
                    classPassengers[index].Gender = (rb.getId() == R.id.rbMale) ? "male" : "female";
                }
            } else if (child instanceof MyTextView) {
                // Nationality is taken from the label's text, which SelectNationalityList sets to
                // "name,PARAM", not from its tag.
                MyTextView editText = (MyTextView) child;
                if (editText.getId() == R.id.evNationality) {
                    classPassengers[index].Nationality = editText.getText().toString();
                }
            } else if (child instanceof Spinner) {
                // Stores the nationality spinner position; insertToDB writes nationality and
                // passport date only when it is above 0.
                Spinner spinner = (Spinner) child;
                if (spinner.getId() == R.id.spNationality) {
                    classPassengers[index].spNationality = spinner.getSelectedItemPosition();
                }
            } else if (child instanceof ViewGroup) {
                retValue = traverseViews((ViewGroup) child, index);
                if (retValue != null) {
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Finds the form by its view id and reads it into the entry at index; returns true whenever
     * traverseViews returns null.
     */
    private boolean getAllData(int vID, int index) {
        ViewGroup parent = (ViewGroup) findViewById(vID);
        View emptyField = traverseViews(parent, index);
        if (emptyField != null) {
            Toast.makeText(this, "This field cannot be empty.", Toast.LENGTH_SHORT).show();
            emptyField.requestFocus();
        }
        return emptyField == null;
    }

    /**
     * Wires the spinners of one newly built form and tags each with the form's view id as a
     * string, so the listeners can find the form again. Like traverseViews, it only ever returns
     * null.
     */
    private Spinner traverseSpinners(ViewGroup v, String index) {
        Spinner retValue = null;
        for (int i = 0, count = v.getChildCount(); i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof Spinner) {
                Spinner spinner = (Spinner) child;
                Log.i("tag:::::", index);
                // The saved-passenger spinner gets an adapter over the shared pspList only when
                // there are saved rows; otherwise it is left as the layout defines it.
                if (spinner.getId() == R.id.spPassengers) {
                    if (pspList != null && pspList.size() > 0) {
                        ArrayAdapter<PassengerSpinnerList> adapter =
                                new ArrayAdapter<PassengerSpinnerList>(
                                        getApplicationContext(),
                                        android.R.layout.simple_spinner_item,
                                        pspList);

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        // myOnItemSelectedListener parses this tag back to a view id with
                        // Integer.parseInt.
                        spinner.setTag(index);

                        try {
                            spinner.setOnItemSelectedListener(new myOnItemSelectedListener());
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (spinner.getId() == R.id.spNationality) {
                    // The nationality spinner keeps the adapter from the layout; only its tag and
                    // listener are set here.
                    spinner.setTag(index);
                    try {
                        spinner.setOnItemSelectedListener(new myOnNationalitySelectedListener());
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (child instanceof ViewGroup) {
                retValue = traverseSpinners((ViewGroup) child, index);
                if (retValue != null) {
                    return retValue;
                }
            }
        }
        return retValue;
    }

    /**
     * Thin wrapper; the result is true whenever traverseSpinners returns null.
     */
    private boolean setSpinners(ViewGroup vg, String index) {
        Spinner emptyField = traverseSpinners(vg, index);
        return emptyField == null;
    }

    /**
     * Reverse of traverseViews: writes saved passenger index into the form's views, matched by id.
     */
    private View set_traverseViews(ViewGroup v, int index) {
        View retValue = null;
        for (int i = 0, count = v.getChildCount(); i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof MyEditView) {
                MyEditView editText = (MyEditView) child;
                if (editText.getId() == R.id.evFirstName) {
                    editText.setText(cSpinnerPassengersList[index].FirstName);
                } else if (editText.getId() == R.id.evLastName) {
                    editText.setText(cSpinnerPassengersList[index].LastName);
                } else if (editText.getId() == R.id.evFirstNameEn) {
                    editText.setText(cSpinnerPassengersList[index].FirstNameEn);
                } else if (editText.getId() == R.id.evLastNameEn) {
                    editText.setText(cSpinnerPassengersList[index].LastNameEn);
                } else if (editText.getId() == R.id.evNID) {
                    editText.setText(cSpinnerPassengersList[index].NID);
                } else if (editText.getId() == R.id.evBirthDateY) {
                    editText.setText(cSpinnerPassengersList[index].BirthDateY);
                } else if (editText.getId() == R.id.evBirthDateM) {
                    editText.setText(cSpinnerPassengersList[index].BirthDateM);
                } else if (editText.getId() == R.id.evBirthDateD) {
                    editText.setText(cSpinnerPassengersList[index].BirthDateD);
                } else if (editText.getId() == R.id.evPassportExpireDateY) {
                    editText.setText(cSpinnerPassengersList[index].PassportExpireDateY);
                } else if (editText.getId() == R.id.evPassportExpireDateM) {
                    editText.setText(cSpinnerPassengersList[index].PassportExpireDateM);
                } else if (editText.getId() == R.id.evPassportExpireDateD) {
                    editText.setText(cSpinnerPassengersList[index].PassportExpireDateD);
                }
            } else if (child instanceof RadioButton) {
                // Checks rbMale when the stored gender equals "male" ignoring case and rbFemale
                // otherwise, so any other stored value selects female.
                RadioButton rb = (RadioButton) child;
                if (cSpinnerPassengersList[index].Gender.equalsIgnoreCase("male")) {
                    if(rb.getId() == R.id.rbMale) rb.setChecked(true);
                } else {
                    if(rb.getId() == R.id.rbFemale) rb.setChecked(true);
                }
            } else if (child instanceof MyTextView) {
                MyTextView editText = (MyTextView) child;
                if (editText.getId() == R.id.evNationality) {
                    editText.setText(cSpinnerPassengersList[index].Nationality);
                }
            } else if (child instanceof Spinner) {
                // Selects position 1 when the saved passenger has a passport year and 0 otherwise;
                // setData leaves the passport parts at their "" defaults when no passport date is
                // stored. This selection change is what myOnNationalitySelectedListener reacts to when
                // it shows or hides the nationality section.
                Spinner spinner = (Spinner) child;
                if (spinner.getId() == R.id.spNationality) {
                    if(cSpinnerPassengersList[index].PassportExpireDateY.isEmpty() ||
                            cSpinnerPassengersList[index].PassportExpireDateY.equalsIgnoreCase(""))
                        spinner.setSelection(0);
                    else
                        spinner.setSelection(1);
                }
            } else if (child instanceof ViewGroup) {
                retValue = set_traverseViews((ViewGroup) child, index);
                if (retValue != null) {
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Finds the form by view id and fills it from cSpinnerPassengersList[index]; the return value
     * is true whenever set_traverseViews returns null.
     */
    private boolean setAllData(int vID, int index) {
        ViewGroup parent = (ViewGroup) findViewById(vID);
        View View = set_traverseViews(parent, index);
        return View == null;
    }

    /**
     * Allocates classPassengers for all passengers and appends forms in adult, child, infant
     * order. The per-type number restarts at 1 while index keeps counting; counts 2,1,1 give tags
     * adl1, adl2, chd1 and inf1 at indexes 0 to 3.
     */
    private void displayForms() {
        classPassengers = new ClassPassengers[adl + chd + inf];

        LinearLayout view = (LinearLayout) findViewById(R.id.listPassengers);

        int index = 0;
        for (int i = 1; i <= adl; i++) {
            LinearLayout new_Linear = CreateLayout(i, index, "adl", getString(R.string.adult));
            view.addView(new_Linear);
            index++;
        }
        for (int i = 1; i <= chd; i++) {
            LinearLayout new_Linear = CreateLayout(i, index, "chd", getString(R.string.kid));
            view.addView(new_Linear);
            index++;
        }
        for (int i = 1; i <= inf; i++) {
            LinearLayout new_Linear = CreateLayout(i, index, "inf", getString(R.string.baby));
            view.addView(new_Linear);
            index++;
        }
    }

    /**
     * Builds one passenger block: a vertical LinearLayout holding a header label and the inflated
     * passengers_list form. It records the block's view id and type in classPassengers[index] and
     * wires the block's spinners.
     */
    private LinearLayout CreateLayout(int idloop, int index, String type, String typeFa) {
        // Create the root view for a new definition
        LinearLayout new_linear = new LinearLayout(this);
        new_linear.setLayoutParams(new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new_linear.setOrientation(LinearLayout.VERTICAL);
        // Tag is the type code plus the per-type number, e.g. "chd1".
        new_linear.setTag(type + String.valueOf(idloop));

        classPassengers[index] = new ClassPassengers();
        int vID = 0;
        // generateViewId exists from API 17; on older versions vID stays 0 for every block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            vID = View.generateViewId();
        }
        new_linear.setId(vID);
        classPassengers[index].vID = vID;
        classPassengers[index].Type = type;

        // Then, inflate our view an wrap it in the newly created object
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated without a parent; it takes its place once added to new_linear below.
        View form = inflater.inflate(R.layout.passengers_list, null);

        // Set header TextView
        MyTextView tvType = new MyTextView(this);
        LinearLayout.LayoutParams tvTypeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvTypeParams.setMargins(3, 3, 3, 3);
        tvType.setLayoutParams(tvTypeParams);
        tvType.setBackgroundResource(R.color.fancydefaultColor);
        tvType.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvType.setTextColor(Color.WHITE);
        tvType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Label is the localized type name followed by the per-type number.
        tvType.setText(typeFa + " " + String.valueOf(idloop));

        new_linear.addView(tvType);
        new_linear.addView(form);

        // Must come after both addView calls so the spinners inside the inflated form are
        // reachable from new_linear; the view id string becomes each spinner's tag.
        setSpinners(new_linear, String.valueOf(vID));
        return new_linear;
    }

    /**
     * Required by Animation.AnimationListener; all three callbacks do nothing.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /*
        Load the saved passengers from the database for the passenger spinner.
     */
    private void setData() {
        // PassengersSelect(-1) supplies the saved passengers; with no rows, pspList and
        // cSpinnerPassengersList stay null.
        Cursor rs = mydb.PassengersSelect(-1);
        if (rs.getCount() > 0) {
            pspList = new ArrayList<PassengerSpinnerList>();
            // The placeholder at position 0 is what myOnItemSelectedListener ignores, shifting
            // every saved row up by one.
            pspList.add(new PassengerSpinnerList("-1", "انتخاب مسافر"));

            // Sized to the row count and indexed by cursor position, matching item i below, so
            // spinner position i + 1 maps to element i.
            cSpinnerPassengersList = new ClassPassengers[rs.getCount()];

            rs.moveToFirst();
            int i = 0;
            while (rs.isAfterLast() == false) {
                try {

                    // Added before the row is parsed, so a row that later fails still appears in
                    // the spinner.
                    pspList.add(new PassengerSpinnerList(String.valueOf(i), rs.getString(rs.getColumnIndex("first_name")) + " " + rs.getString(rs.getColumnIndex("last_name"))));

                    // The slot is created before parsing, so a failing row leaves it only partly
                    // filled.
                    cSpinnerPassengersList[rs.getPosition()] = new ClassPassengers();
                    cSpinnerPassengersList[rs.getPosition()].FirstName = rs.getString(rs.getColumnIndex("first_name"));
                    cSpinnerPassengersList[rs.getPosition()].LastName = rs.getString(rs.getColumnIndex("last_name"));
                    cSpinnerPassengersList[rs.getPosition()].FirstNameEn = rs.getString(rs.getColumnIndex("first_name_en"));
                    cSpinnerPassengersList[rs.getPosition()].LastNameEn = rs.getString(rs.getColumnIndex("last_name_en"));
                    cSpinnerPassengersList[rs.getPosition()].NID = rs.getString(rs.getColumnIndex("nid"));
                    // Expects three "/" parts, e.g. "1990/5/9" gives year "1990", month "5" and
                    // day "9"; fewer parts throw and skip the rest of that row.
                    String[] birthdate = rs.getString(rs.getColumnIndex("birthdate")).split("/");
                    cSpinnerPassengersList[rs.getPosition()].BirthDateY = birthdate[0];
                    cSpinnerPassengersList[rs.getPosition()].BirthDateM = birthdate[1];
                    cSpinnerPassengersList[rs.getPosition()].BirthDateD = birthdate[2];
                    cSpinnerPassengersList[rs.getPosition()].Gender = rs.getString(rs.getColumnIndex("gender"));
                    cSpinnerPassengersList[rs.getPosition()].Rank = Integer.parseInt(rs.getString(rs.getColumnIndex("rank")));
                    cSpinnerPassengersList[rs.getPosition()].Nationality = rs.getString(rs.getColumnIndex("nationality"));
                    // A non-empty passport_expire_date sets 1 and is split like the birth date;
                    // otherwise the passport parts keep their "" defaults.
                    cSpinnerPassengersList[rs.getPosition()].spNationality = (!rs.getString(rs.getColumnIndex("passport_expire_date")).isEmpty() &&
                            !rs.getString(rs.getColumnIndex("passport_expire_date")).equalsIgnoreCase("") ) ? 1 : 0;
                    if (cSpinnerPassengersList[rs.getPosition()].spNationality > 0) {
                        String[] passPortYMD = rs.getString(rs.getColumnIndex("passport_expire_date")).split("/");
                        cSpinnerPassengersList[rs.getPosition()].PassportExpireDateY = passPortYMD[0];
                        cSpinnerPassengersList[rs.getPosition()].PassportExpireDateM = passPortYMD[1];
                        cSpinnerPassengersList[rs.getPosition()].PassportExpireDateD = passPortYMD[2];
                    }
                } catch (Exception e) {
                    // The error is logged and the loop moves on to the next row.
                    e.printStackTrace();

                    Log.e("setData()", "Catch Error in InsertPassengesActivity.java: " + e.toString());
                }

                i++;
                rs.moveToNext();
            }
        }
        // The cursor is closed whether or not it had rows.
        rs.close();
    }

    @Override
    protected void onResume() {
        // Reports the resume to ApplicationRoboFlight and records this activity's local class
        // name; onPause reverses both.
        super.onResume();
        ApplicationRoboFlight.activityResumed();
        ApplicationRoboFlight.activityName = getLocalClassName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationRoboFlight.activityPaused();
        ApplicationRoboFlight.activityName = "";
    }

    /**
     * Handles the saved-passenger spinner by filling the spinner's form with the chosen saved
     * passenger.
     */
    public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ((TextView) parent.getSelectedView()).setTextColor(getResources().getColor(R.color.textblack));
            // Position 0 is the placeholder, so nothing is filled.
            if (pos == 0) {
                return;
            }
            Log.i("pos:", String.valueOf(pos));

            // The tag set in traverseSpinners is the form's view id.
            int vID = Integer.parseInt(parent.getTag().toString());

            // Spinner position maps one below into the saved list; e.g. position 3 loads
            // cSpinnerPassengersList[2].
            setAllData(vID, pos - 1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    /**
     * Handles the nationality spinner. Position 0 hides the relNationality section and limits NID
     * to 10 numeric characters; any other position shows and focuses the section and allows 20
     * characters of text input. Visibility matters because traverseEditTexts validates only
     * fields whose grandparent layout is visible.
     */
    public class myOnNationalitySelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ((TextView) parent.getSelectedView()).setTextColor(getResources().getColor(R.color.textblack));
            Log.i("tag:::", parent.getTag().toString() + " pos:" + pos);

            try {
                // The tag is the form's view id, set in traverseSpinners.
                ViewGroup v = (ViewGroup) findViewById(Integer.parseInt(parent.getTag().toString()));
                // The search walks a fixed depth: form, then RelativeLayout, then LinearLayout,
                // then the LinearLayouts being matched; f counts targets found across all levels.
                for (int i = 0, count = v.getChildCount(), f = 0; i < count; i++) {
                    View child = v.getChildAt(i);
                    if (child instanceof RelativeLayout) {
                        ViewGroup vg = (ViewGroup) child;
                        for (int i2 = 0, count2 = vg.getChildCount(); i2 < count2; i2++) {
                            View child2 = vg.getChildAt(i2);
                            if (child2 instanceof LinearLayout) {
                                ViewGroup vg2 = (ViewGroup) child2;
                                for (int i3 = 0, count3 = vg2.getChildCount(); i3 < count3; i3++) {
                                    View child3 = vg2.getChildAt(i3);
                                    if (child3 instanceof LinearLayout) {
                                        Log.i("33OK","OK");
                                        if(((LinearLayout) child3).getId() == R.id.relNationality){
                                            Log.i("OK","OK");
                                            f++;
                                            // Position 0 collapses the section with GONE rather
                                            // than INVISIBLE, so it also gives up its space.
                                            if(pos == 0){
                                                ((LinearLayout) child3).setVisibility(View.GONE);
                                            } else {
                                                ((LinearLayout) child3).setVisibility(View.VISIBLE);
                                                ((LinearLayout) child3).requestFocus();
                                            }
                                            // Once both relNationality and evNID have been handled
                                            // the search ends early.
                                            if(f >= 2){
                                                return;
                                            }

                                        } else if (((LinearLayout) child3).getId() == R.id.relNID) {
                                            // evNID must be a direct child of relNID to be found.
                                            ViewGroup v1 = (ViewGroup) child3;
                                            for (int ii = 0, countt = v1.getChildCount(); ii < countt; ii++) {
                                                View child1 = v1.getChildAt(ii);
                                                if (child1 instanceof MyEditView) {
                                                    MyEditView editText = (MyEditView) child1;
                                                    if (editText.getId() == R.id.evNID) {
                                                        Log.i("OK","OK");
                                                        f++;
                                                        if(pos == 0){
                                                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                                                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                        } else {
                                                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                                                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                                        }
                                                        // Same early exit as above, whichever target is
                                                        // found second.
                                                        if(f >= 2){
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing tag or an unexpected view type, is only logged.
                Log.e("Exception:", e.toString());
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Applies range filters to a tree's date fields through traverseMAXmin.
     */
    private void setMAXmin(ViewGroup v) {
        traverseMAXmin(v);
    }

    /**
     * Replaces the input filters on date fields with InputFilterMinMax: day 1–31, month 1–12,
     * birth year 1296–2500, passport year 1917–2500. setFilters replaces any filters already set.
     * retValue is only set by recursion, so it stays null and the whole tree is visited.
     */
    private MyEditView traverseMAXmin(ViewGroup v) {
        MyEditView retValue = null;

        for (int i = 0, count = v.getChildCount(); i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof MyEditView) {
                MyEditView editText = (MyEditView) child;
                if (editText.getId() == R.id.evBirthDateD || editText.getId() == R.id.evPassportExpireDateD) {
                    editText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "31")});

                } else if (editText.getId() == R.id.evBirthDateM || editText.getId() == R.id.evPassportExpireDateM) {
                    editText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "12")});

                } else if (editText.getId() == R.id.evBirthDateY) {
                    // Upper bound here is 2500, while traverseEditTexts rejects years above 2100
                    // on submit.
                    editText.setFilters(new InputFilter[]{new InputFilterMinMax("1296", "2500")});
                } else if (editText.getId() == R.id.evPassportExpireDateY) {
                    editText.setFilters(new InputFilter[]{new InputFilterMinMax("1917", "2500")});
                }
            } else if (child instanceof ViewGroup) {
                retValue = traverseMAXmin((ViewGroup) child);
                if (retValue != null) {
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Per-passenger record shared by the forms and the saved rows. All strings default to "", so
     * an unset field is saved as an empty string, and dates are kept as separate year, month and
     * day strings.
     */
    public class ClassPassengers {
        /**
         * View id of the form block this entry reads from; 0 for entries built by setData.
         */
        public int vID = 0;
        /**
         * Nationality spinner position; setData sets 1 for rows with a passport date and 0
         * otherwise.
         */
        public int spNationality = 0;
        public String Gender = "";
        /**
         * "adl", "chd" or "inf" for form entries, set by CreateLayout.
         */
        public String Type = "";
        public String FirstName = "";
        public String LastName = "";
        public String FirstNameEn = "";
        public String LastNameEn = "";
        public String NID = "";
        public String BirthDateY = "";
        public String BirthDateM = "";
        public String BirthDateD = "";
        public String Nationality = "";
        public String PassportExpireDateY = "";
        public String PassportExpireDateM = "";
        public String PassportExpireDateD = "";
        public int Rank = 0;
    }

    /**
     * Item for the saved-passenger spinner; id is the 0-based row counter as a string, or "-1" for
     * the placeholder.
     */
    public class PassengerSpinnerList {
        private String id;
        private String name;

        public PassengerSpinnerList(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * ArrayAdapter shows toString, so only the name appears in the spinner.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Equal when both name and id match; names are compared with String.equals, ids with
         * TextUtils.equals, which also accepts two nulls.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PassengerSpinnerList) {
                PassengerSpinnerList cn = (PassengerSpinnerList) obj;
                if (cn.getName().equals(name) && TextUtils.equals(cn.getId(), id))
                    return true;
            }
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Closes the DBHelper opened in onCreate.
        super.onDestroy();
        mydb.close();
    }

    /**
     * Click handler for the nationality label: lists the localized names and, on pick, writes
     * "name,PARAM" into the label and PARAM alone into its tag. For example, a name Foo with param
     * ab gives the text "Foo,AB".
     */
    public void SelectNationalityList(View v) {
        final MyTextView myTextView = (MyTextView) v;
        final String[] listName, listParam;
        // The two arrays are aligned by position and must be the same length, since a clicked
        // position indexes listParam.
        listName = getResources().getStringArray(R.array.list_nationality_array_name);
        listParam = getResources().getStringArray(R.array.list_nationality_array_param);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                InsertPassengersActivity.this);
        final View mView = getLayoutInflater().inflate(R.layout.list_city_home, null);
        ListView list = (ListView) mView.findViewById(R.id.listView1);
        mBuilder.setView(mView);
        mBuilder.setTitle(getString(R.string.selectnationalty));

        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listName));
        // The dialog is shown before the click listener is attached, and the listener dismisses it
        // after a pick.
        final AlertDialog dialog = mBuilder.show();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // When clicked, show a toast with the TextView text
                myTextView.setText(((TextView) view).getText()
                        + ","
                        + listParam[position].toUpperCase());
                // traverseViews reads the label's text, not this tag, so the combined string is
                // what gets saved.
                myTextView.setTag(listParam[position].toUpperCase());
                Toast.makeText(getApplicationContext(),
                        ((TextView) view).getText(), Toast.LENGTH_SHORT)
                        .show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Input filter that keeps an edit only when the current text followed by the inserted text
     * parses to an integer within min and max.
     */
    public class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Non-numeric bounds throw NumberFormatException from this constructor.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        /**
         * Returning null keeps the edit and "" drops it; with bounds 1 and 12 and "1" already
         * typed, typing "2" gives "12" and is kept, while "3" gives "13" and is dropped.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Whole existing text plus the inserted text is parsed; text that is not an
                // integer falls through to rejection.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * Accepts the bounds in either order; isInRange(12, 1, 5) and isInRange(1, 12, 5) both
         * return true.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

    }

    /**
     * Gives the return and home items Font Awesome icons; both ids must exist in menu_main_v2,
     * since findItem returns null otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_v2, menu);

        // Return Setting
        MenuItem actionItemReturn = menu.findItem(R.id.action_return);
        IconDrawable iconReturn = new IconDrawable(this, FontAwesomeIcons.fa_arrow_left)
                .colorRes(R.color.actionBarColor)
                .actionBarSize();
        actionItemReturn.setIcon(iconReturn);

        // HomePage Setting
        MenuItem actionItemGoToHome = menu.findItem(R.id.action_home);
        IconDrawable iconHome = new IconDrawable(this, FontAwesomeIcons.fa_home)
                .colorRes(R.color.actionBarColor)
                .actionBarSize();
        actionItemGoToHome.setIcon(iconHome);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handled items return true; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Closes this screen and returns to the previous one.
            case R.id.action_return:
                finish();
                break;

            case R.id.action_home:
                Intent goMain = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP removes the activities above an existing MainActivity in the task,
                // including this one, instead of stacking a new copy.
                goMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goMain);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
