/*
 * Builds the dashboard screen: a Pager with a PageIndicator tied to it, holding a single page
 * inflated from its own layout. Before the page is added, each of its buttons gets a click
 * listener that starts a prepared Intent. The Intents open the profile, inbox and love screens, an
 * about page in WebViewActivity, or an email composer for feedback.
 */
package com.lorrevan.chat1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrevan.chat1.ui.PageIndicator;
import com.lorrevan.chat1.ui.Pager;
import com.lorrevan.chat1.util.Constants;

public class DashboardActivity extends Activity 
{
    public static final String STATS_TAG = "dashboard";

    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        
        this.setContentView(R.layout.dashboard);
        Pager sv = (Pager) this.findViewById(R.id.scrollView);
        PageIndicator indicator = (PageIndicator) this.findViewById(R.id.indicator);
        indicator.setPager(sv);
        // Inflated with no parent, so the page joins the view tree only when addPage puts it in
        // the pager.
        View firstScreen = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.dashboard_page1, null);
        this.bindActionsToPage1Buttons(firstScreen);
        sv.addPage(firstScreen);
    }
     
   protected void onResume()
   {
       super.onResume();
   }
   
   protected void onPause()
   {
       super.onPause();
   }
   
   public boolean onCreateOptionsMenu(Menu menu) 
   {
        super.onCreateOptionsMenu(menu);
        return true;
   }
   
   public boolean onOptionsItemSelected(MenuItem menuItem) {
       return super.onOptionsItemSelected(menuItem);
   }
 
   /**
    * Looks up each button in the inflated page by id and binds it to its own Intent through
    * addClickIntent; each Intent is built once here and reused on every later click.
    */
   private void bindActionsToPage1Buttons( final View parent )
   {
       
       View btn = parent.findViewById( R.id.dashboard_btn_profile );
       Intent intent = new Intent( this.getApplicationContext(), UserActivity.class );
       this.addClickIntent( btn, intent, "User" );

       btn = parent.findViewById( R.id.dashboard_btn_inbox );
       intent = new Intent( this.getApplicationContext(), InboxActivity.class );
       this.addClickIntent( btn, intent, "User" );
       
       btn = parent.findViewById( R.id.dashboard_btn_love );
       intent = new Intent( this.getApplicationContext(), LoveActivity.class );
       this.addClickIntent( btn, intent, "User" );
       
       btn = parent.findViewById( R.id.dashboard_btn_om );
       intent = new Intent( getApplicationContext(), WebViewActivity.class );
       // The about button opens WebViewActivity with a link, a title and a true value under the
       // back-button override key.
       intent.putExtra(Constants.INTENT_EXTRA_LINK, "http://www.chathost.example/about.html" );
       intent.putExtra(Constants.INTENT_EXTRA_TITLE, Constants.WEBVIEW_ABOUT_TITLE );
       intent.putExtra(Constants.INTENT_EXTRA_OVERRIDE_BACKBTN, true );
       this.addClickIntent( btn, intent, "about");
       
       btn = parent.findViewById( R.id.dashboard_btn_feedback );
       // Feedback uses ACTION_SEND, with the recipient list in EXTRA_EMAIL given as a String array
       // as that extra expects.
       intent = new Intent(android.content.Intent.ACTION_SEND);
       String[] to={"support@chathost.example"};
       intent.putExtra(Intent.EXTRA_EMAIL, to);
       String sSubject = Constants.FEEDBACK_SUBJECT;
       try
       {
           // The version name is read from the package that contains App, and if the lookup fails
           // for any reason the subject keeps just the base text. For example, with version name
           // 2.1 the subject becomes the base subject followed by " v2.1".
           ComponentName comp = new ComponentName(App.getInstance(), App.class);
           sSubject += " v" + App.getInstance().getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
       }
       catch (Exception e) {}   
       intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
       intent.setType("plain/text");
       this.addClickIntent( btn, intent, "feedback");
       
       
       
   }
   
   /**
    * Starts the given intent when the view is clicked.
    * @param name unused
    */
   private void addClickIntent( View v, final Intent intent, String name )
   {
        v.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                   // Started from the activity itself, so no new-task flag is needed.
                   DashboardActivity.this.startActivity(intent);  
                }
            });    
   }
}
