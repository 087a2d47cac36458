/*
 * Shows the download folder as a stack of list pages inside a ViewAnimator: the bottom page lists
 * the download folder, each tapped subfolder pushes a new page and adapter, and Back pops them
 * again. All state is static, so the stacks, switcher and layouts outlive a recreated activity.
 * init must have built stackAdapter before the delayed loadFolder runs, and onCreate must first
 * set switcher and stackView. Static methods let other code reread the lists, show incoming
 * transfers on the root adapter and report whether the folder exists. Tapping a file opens it with
 * ACTION_VIEW, or opens the address inside a .url file.
 */
package tormevan.android.anysend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Stack;

public class DownloadsActivity extends Activity
{

    /**
     * Stays true until loadFolder has wired the root list and pushed the root page. Because it is
     * static, a recreated activity skips that step and only refreshes its adapters.
     */
    private static boolean firstStart = true;
    /**
     * The latest instance, set at the end of onCreate. Static methods use it to find views and to
     * reach the UI thread, and they leave the screen alone while it is null.
     */
    private static DownloadsActivity activity;
    /**
     * The root page's ListView, set once by loadFolder; scrollToTop resets its selection.
     */
    private static ListView list;
    private static LinearLayout rootLayout;
    /**
     * The banner shown while the download folder is missing; loadFolder and checkSDCard switch it
     * on and off.
     */
    private static LinearLayout warningUSB;
    /**
     * Holds one page per open folder, in the same order as stackView, so child index n is the page
     * at stack depth n.
     */
    private static ViewAnimator switcher;
    public final static String TAG = DownloadsActivity.class.getSimpleName();
    /**
     * Pages of the open folders, with the root at index 0; loadFolder and the click listener tag
     * each page with its folder path.
     */
    private static Stack<LinearLayout> stackView;
    /**
     * Adapters paired with stackView by index. peek() is the folder now shown, and elementAt(0) is
     * the download folder, which also holds the transfer progress rows.
     */
    private static Stack<FolderAdapter> stackAdapter;
    /**
     * One click listener shared by every page's list, so a folder opened from a subfolder goes
     * through the same code as one opened from the root.
     */
    private static AdapterView.OnItemClickListener listListener;

    /**
     * Brings the screen back in line with the disk. It pops pages whose folders were deleted,
     * jumps without animation to the top page that is left, then rereads every adapter. It does
     * nothing before both stacks exist.
     */
    public static void refreshContent()
    {

        if ((stackAdapter == null) || (stackView == null))
            return;

        Log.v("DOWNLOADACTIVITY", "ONRESUME");

        FolderAdapter f_adapter;
        boolean process = true;

        // Drops folders deleted on disk since they were opened, from the top down, so the screen
        // falls back to the nearest folder that still exists. The root always stays.
        while (process && stackAdapter.size() > 1 && stackView.size() > 1)
        {
            f_adapter = stackAdapter.lastElement();
            if (!f_adapter.folder.exists())
            {
                stackAdapter.pop();
                switcher.removeView(stackView.pop());
            }
            else
            {
                process = false;
            }
        }
        // The animations are cleared so the jump is instant. For example, with three pages and the
        // third folder deleted, one pop leaves size 2, so child 1 is shown.
        switcher.setOutAnimation(null);
        switcher.setInAnimation(null);
        switcher.setDisplayedChild(stackAdapter.size() - 1);

        updateAdapter();
    }

    /**
     * The first call builds the root adapter over the download folder, using an empty array when
     * the folder is missing. Later calls keep the existing stack and only point every adapter at
     * the new context.
     */
    public static void init(Activity context)
    {

        if (stackAdapter == null)
        {
            stackAdapter = new Stack<FolderAdapter>();
            File f = new File(ZendActivity.getInstance()
                    .getString(R.string.download_folder));
            File[] content =
            { };
            if (f.exists())
            {
                content = f.listFiles();
            }
            FolderAdapter adapter = new FolderAdapter(context, f, content, null);
            stackAdapter.add(adapter);
        }
        else
        {
            for (int i = 0; i < stackAdapter.size(); i++)
            {
                FolderAdapter adapter = stackAdapter.elementAt(i);
                adapter.changeContext(context);
            }
        }
    }

    /**
     * Shows the no-file panel when the download folder is missing or empty; onContextItemSelected
     * calls it after a delete. It checks the download folder even when a subfolder page is on top.
     */
    private void refresh()
    {
        File f = new File(ZendActivity.getInstance().getString(
                R.string.download_folder));
        File[] content =
        { };
        if (f.exists())
        {
            content = f.listFiles();
        }

        LinearLayout LayoutNoFile = (LinearLayout) findViewById(R.id.layout_no_file);

        if (content.length == 0)
        {
            LayoutNoFile.setVisibility(View.VISIBLE);
        }
        else
        {
            LayoutNoFile.setVisibility(View.GONE);
        }
    }

    /**
     * The first create inflates the layout and stores the switcher and warning banner in the
     * static fields. A recreate detaches those same views from the old root and adds them to the
     * new layout, so pages built earlier stay in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (activity == null)
        {
            setContentView(R.layout.folder_browsing);
            switcher = (ViewAnimator) findViewById(R.id.switcher);
            stackView = new Stack<LinearLayout>();
            rootLayout = (LinearLayout) findViewById(R.id.main_folder);
            warningUSB = (LinearLayout) findViewById(R.id.warningUSB);
        }
        else
        {
            // The old root must let go of its children first, because Android throws
            // IllegalStateException when addView gets a view that already has a parent.
            rootLayout.removeAllViews();
            setContentView(R.layout.folder_browsing);
            rootLayout = (LinearLayout) findViewById(R.id.main_folder);
            // The fresh layout's own children are dropped so that only the kept banner and
            // switcher remain, with the banner above.
            rootLayout.removeAllViews();
            rootLayout.addView(warningUSB);
            rootLayout.addView(switcher);
        }
        activity = this;

        Log.v("CREATEFOLDERLIST", "CREATEFOLDERLIST");
    }

    /**
     * Every list registered for a context menu gets the same folder menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_folder, menu);
    }

    /**
     * Acts on the row at the pressed position in the folder now on top of the stack.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId())
        {
            case R.id.delete:
                stackAdapter.peek().deleteFile(info.position);
                refresh();
                return true;
            case R.id.share:
                stackAdapter.peek().shareFile(info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // loadFolder is posted 10 ms later to a Handler bound to the main looper, because onStart
        // runs on the main thread.
        Runnable r = new Runnable()
        {
            public void run()
            {
                loadFolder();
            }
        };

        Handler h = new Handler();
        h.postDelayed(r, 10);
    }

    /**
     * Rereads every open folder from disk, hands each listing to its adapter, and posts
     * notifyDataSetChanged to the UI thread. Nothing changes while activity is null. The no-file
     * panel is set once per adapter, so it ends up matching the last one, the top folder. For
     * example, a root with three files plus an empty open subfolder leaves the panel visible.
     */
    public static void updateAdapter()
    {
        Log.v("UPDATEADAPTER", "UPDATEADAPTER");
        if (stackAdapter != null)
        {
            for (int i = 0; i < stackAdapter.size(); i++)
            {
                final FolderAdapter adapter = stackAdapter.elementAt(i);
                File parent = adapter.folder;

                File[] content =
                { };
                if (parent.exists())
                {
                    content = parent.listFiles();
                }

                if (activity != null)
                {
                    Log.v("UPDATEADAPTER", "ACTIVITY NOT NULL");
                    LinearLayout LayoutNoFile = (LinearLayout) activity
                            .findViewById(R.id.layout_no_file);

                    if (content.length == 0)
                    {
                        LayoutNoFile.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        LayoutNoFile.setVisibility(View.GONE);
                    }

                    adapter.updateContent(content);

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        }
    }

    /**
     * Each of the four builders returns a new 350 ms accelerating slide that covers one parent
     * width. Opening a folder pairs outToLeft with inFromRight, and Back pairs outToRight with
     * inFromLeft.
     */
    private static Animation outToLeftAnimation()
    {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(350);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private static Animation outToRightAnimation()
    {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(350);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    private static Animation inFromRightAnimation()
    {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        inFromRight.setDuration(350);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private static Animation inFromLeftAnimation()
    {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(350);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Runs after every start. It sets the USB banner, sets the fonts, wires the root list on the
     * first start or refreshes the adapters on later ones, and installs the shared click listener.
     */
    private void loadFolder()
    {
        Log.v("LoadFolder", "LoadFolder");

        File f = new File(ZendActivity.getInstance().getString(
                R.string.download_folder));
        File[] content =
        { };

        if (f.exists())
        {
            content = f.listFiles();
            warningUSB.setVisibility(View.GONE);
        }
        else
            warningUSB.setVisibility(View.VISIBLE);

        // The typefaces are loaded from assets again on every start.
        TextView textNoFile = (TextView) findViewById(R.id.text_no_file);

        textNoFile.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/birthday.ttf"));

        TextView textNoSD1 = (TextView) findViewById(R.id.text_no_sd_1);
        textNoSD1.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/birthday.ttf"));
        TextView textNoSD2 = (TextView) findViewById(R.id.text_no_sd_2);
        textNoSD2.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/maven.ttf"));

        // Only the first start attaches the root adapter and pushes the root page. This gives
        // stackView the root entry that matches stackAdapter's first element.
        if (firstStart)
        {
            FolderAdapter adapter = stackAdapter.elementAt(0);
            list = (ListView) findViewById(R.id.folderList);
            list.setAdapter(adapter);
            registerForContextMenu(list);

            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.main_folder);
            rootLayout.setTag(ZendActivity.getInstance().getString(
                    R.string.download_folder));

            stackView.add(rootLayout);
            firstStart = false;
        }
        else
        {
            updateAdapter();
        }

        LinearLayout LayoutNoFile = (LinearLayout) findViewById(R.id.layout_no_file);

        if (content.length == 0)
        {
            LayoutNoFile.setVisibility(View.VISIBLE);
        }
        else
        {
            LayoutNoFile.setVisibility(View.GONE);
        }

        listListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id)
            {
                // A null item is a row with no file behind it, so the adapter shows its popup for
                // that position instead.
                File f = (File) stackAdapter.peek().getItem(position);
                if (f == null)
                {
                    stackAdapter.peek().showPopUp(position);
                }
                else if (f.isDirectory())
                {

                    // Opening a folder inflates a new page and gives it its own adapter titled
                    // with the folder name. Page and adapter are pushed together so both stacks
                    // keep the same depth.
                    LayoutInflater inflater = (LayoutInflater) activity
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                    LinearLayout newFolder = (LinearLayout) inflater.inflate(
                            R.layout.downloads, null);
                    ListView list = (ListView) newFolder
                            .findViewById(R.id.folderList);

                    File[] content = f.listFiles();
                    FolderAdapter adapter = new FolderAdapter(activity, f,
                            content, f.getName());
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(listListener);
                    activity.registerForContextMenu(list);

                    // The page is added before it is shown, so indexOfChild finds it as the last
                    // child.
                    switcher.addView(newFolder);
                    switcher.setOutAnimation(outToLeftAnimation());
                    switcher.setInAnimation(inFromRightAnimation());
                    switcher.setDisplayedChild(switcher.indexOfChild(newFolder));

                    newFolder.setTag(f.getAbsolutePath());
                    stackView.add(newFolder);
                    stackAdapter.add(adapter);

                }
                else
                {
                    // Reads lines until one starts with "URL=" and keeps the rest of that line;
                    // for example, "URL=abc" gives "abc". If there is no such line or the read
                    // throws, nothing is opened.
                    if (f.getName().endsWith(".url"))
                    {
                        String strLine = "";
                        boolean found = false;

                        try
                        {
                            FileInputStream fstream = new FileInputStream(
                                    f.getAbsolutePath());

                            DataInputStream in = new DataInputStream(fstream);
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(in));
                            while ((strLine = br.readLine()) != null)
                            {
                                if (strLine.startsWith("URL="))
                                {
                                    strLine = strLine.substring(4);
                                    found = true;
                                    break;
                                }
                            }
                            in.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (found)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(strLine));
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        // Looks up the MIME type from the lower-cased text after the last dot; for
                        // example, "Photo.JPG" gives "jpg", which maps to image/jpeg. A name with
                        // no dot, or an unknown extension, leaves the type null, and then nothing
                        // is started.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        int pos = f.getName().lastIndexOf('.');
                        String type = null;
                        String extension = null;
                        if (pos != -1)
                        {
                            extension = f.getName().substring(pos + 1);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            type = mime.getMimeTypeFromExtension(extension
                                    .toLowerCase());
                            Log.i(TAG, "type:" + type);
                            if (type != null)
                            {
                                type = type.toLowerCase();
                            }
                            intent.setDataAndType(Uri.fromFile(f), type);
                        }
                        if (type != null && intent != null
                                && !extension.equals("mov"))
                        {
                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // When no installed app handles the type, a short toast appears
                                // and the activity carries on.
                                Toast.makeText(activity, "No application can open this file.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        };
        // Only the root list gets the listener here; each subfolder list gets it when its page is
        // built.
        list.setOnItemClickListener(listListener);
    }

    /**
     * Hides the no-file panel on the UI thread and adds a progress row for an incoming file to the
     * root adapter, whichever folder is shown. It returns the id that hideFileReceiving and
     * setReceivingProgress take. It needs stackAdapter, which init builds.
     */
    public static String showFileReceiving(final String userName,
            String filename, final Socket s)
    {
        if (activity != null)
        {
            final LinearLayout LayoutNoFile = (LinearLayout) activity
                    .findViewById(R.id.layout_no_file);
            if (LayoutNoFile != null)
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LayoutNoFile.setVisibility(View.GONE);
                    }
                });
        }

        FolderAdapter adapter = stackAdapter.elementAt(0);

        String uid = adapter.createProgress(userName, filename, s);

        return uid;
    }

    /**
     * Closes the root adapter's progress row with this id, showing the message.
     */
    public static void hideFileReceiving(String uid, final String message)
    {
        FolderAdapter adapter = stackAdapter.elementAt(0);

        adapter.finishProgress(uid, message);
    }

    /**
     * Passes the percentage to the root adapter's row with this id.
     */
    public static void setReceivingProgress(String filename, String uid, int percent)
    {
        FolderAdapter adapter = stackAdapter.elementAt(0);

        adapter.updateProgress(filename, uid, percent);
    }

    /**
     * The first Back press with a subfolder open pops the top page and adapter and slides back to
     * the parent. At the root, or on a repeated key event, the key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
                && stackView.size() > 1)
        {
            Log.v("Remove", "REMOVE");
            stackAdapter.pop();
            LinearLayout popped = stackView.pop();
            switcher.setOutAnimation(outToRightAnimation());
            switcher.setInAnimation(inFromLeftAnimation());
            // The new top is at index size minus one; for example, going from depth 3 to depth 2
            // shows child 1.
            switcher.setDisplayedChild(stackView.size() - 1);
            // The switcher holds the same pages as stackView, so the popped page leaves it too.
            switcher.removeView(popped);
        }
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    /**
     * Sets the banner and no-file panel from whether the download folder exists and has entries.
     * It does nothing while no activity exists.
     */
    public static void checkSDCard()
    {
        if (activity != null)
        {
            File f = new File(ZendActivity.getInstance().getString(
                    R.string.download_folder));

            if (f.exists())
            {
                File[] content = f.listFiles();
                LinearLayout LayoutNoFile = (LinearLayout) activity
                        .findViewById(R.id.layout_no_file);

                if (content.length > 0)
                    LayoutNoFile.setVisibility(View.GONE);
                else
                    LayoutNoFile.setVisibility(View.VISIBLE);

                warningUSB.setVisibility(View.GONE);
            }
            else
            {
                warningUSB.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns to the root page at once. It moves the root list to its first row, shows child 0
     * without animation, then pops every other page and adapter.
     */
    public static void scrollToTop()
    {
        if ((stackAdapter == null) || (stackView == null))
            return;

        if (list != null)
            list.setSelection(0);

        if (stackAdapter.size() > 1)
        {

            switcher.setOutAnimation(null);
            switcher.setInAnimation(null);
            switcher.setDisplayedChild(0);

            while (stackView.size() > 1)
            {

                stackAdapter.pop();
                switcher.removeView(stackView.pop());

            }
        }
    }

    public static void notifyAdvertisement(final String content, final File file)
    {
        // Nothing happens before init has built the root adapter.
        if (stackAdapter == null || stackAdapter.size() <= 0)
            return;

        // The icon's download thread calls this, so the rows and the list change on the UI thread.
        ZendActivity.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                stackAdapter.elementAt(0).notifyAdvertisement(content, file);
                updateAdapter();
            }
        });
    }

}
