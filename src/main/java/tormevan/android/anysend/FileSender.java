/*
 * Sends files to another device over TCP, framing each JSON header with a trailing 0 byte.
 * sendFile blocks its calling thread through the whole exchange: it connects, checks the
 * receiver's version, sends a file-transfer header with the total size and file count, waits for a
 * reply, then streams each file as a JSON header, a 0 byte and the raw bytes, with one more 0 byte
 * after the last file. Progress and results go to ZendService, mostly through the UI thread.
 * sendErrorReport and sendMetaDataUpdate each run on a thread of their own and return at once.
 */
package tormevan.android.anysend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSender
{
    public final static String TAG = FileSender.class.getSimpleName();

    /**
     * On a new thread, opens a socket to each listed device at its first address and its port, and
     * hands the socket to CommunicationService.sendMetaData. A device that fails is only printed,
     * and the loop goes on to the others.
     */
    public static void sendMetaDataUpdate(final Context context)
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                Vector<Device> deviceList = ZendService.adapter
                        .getListDevices();

                for (int i = 0; i < deviceList.size(); i++)
                {
                    try
                    {
                        Device d = deviceList.elementAt(i);
                        String host = d.sinfo.getInetAddresses()[0]
                                .getHostAddress();
                        int port = d.sinfo.getPort();
                        Socket s = new Socket(host, port);
                        CommunicationService.sendMetaData(context, s, true);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * On a new thread, sends a single error-report header and its 0 terminator on a fresh
     * connection, then closes it. The connect times out after 3000 ms, and any failure is only
     * printed.
     */
    public static void sendErrorReport(final Context context, final int transferID,
            final String error, final String host, final int port)
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                Log.v("SENDERROR", "send report");

                try
                {
                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(ZendActivity
                                    .getInstance());

                    String uuid = settings.getString("pref_uuid", "");
                    String userName = settings.getString("pref_user_name",
                            Build.MODEL);

                    JSONObject jsonHeader = new JSONObject();
                    jsonHeader.put("device", context
                            .getString(R.string.device_type));
                    jsonHeader.put("sender", userName);
                    jsonHeader.put("uuid", uuid);
                    jsonHeader.put("version", context.getString(R.string.current_protocol_version));
                    jsonHeader.put("type", "error-report");
                    jsonHeader.put("transfer_id", transferID);
                    jsonHeader.put("error", error);

                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android.
                    byte[] jsonBytes = jsonHeader.toString().getBytes();

                    Socket s = new Socket();

                    s.connect(new InetSocketAddress(host, port), 3000);

                    BufferedOutputStream outputStream = new BufferedOutputStream(
                            s.getOutputStream());
                    outputStream.write(jsonBytes, 0, jsonBytes.length);
                    outputStream.write(0);
                    outputStream.flush();
                    outputStream.close();
                    s.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * The id from showFileSending names this send's progress row in every later ZendService and
     * ZendActivity call.
     */
    public void sendFile(final Context context, final String name,
            final String host, final int port, final ArrayList<File> files,
            final String receiver_version)
    {

        byte[] mybytearray = null;
        // A random int, which may be negative, that names the transfer in the header and in a
        // later cancel report.
        final int transferID = new Random().nextInt();
        final String sendingID = ZendService.showFileSending(name, transferID);
        InputStream is = null;
        Socket s = null;
        boolean started = false;

        try
        {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(ZendActivity.getInstance());
            String userName = settings.getString("pref_user_name",
                    Build.MODEL);

            String uuid = settings.getString("pref_uuid", "");

            s = new Socket();
            // The row's Cancel closes this socket, which also breaks the wait for approval.
            ZendService.adapterDefineSocket(sendingID, s);

            // Waits at most 10 seconds to connect.
            s.connect(new InetSocketAddress(host, port), 10000);
            OutputStream os = s.getOutputStream();

            // When compareVersion rates the receiver's version below this one, an "outdated"
            // report goes out on a separate connection with transfer id -1. The row closes, and
            // this connection never gets a header.
            if (receiver_version != null
                    && Device.compareVersion(context, receiver_version) < 0)
            {
                sendErrorReport(context, -1, "outdated", host, port);
                ZendService.hideFileSending(sendingID, String.format(
                        "%s's version not uptodate.", name));
                return;
            }

            // The total goes into the header and is the denominator for progress; for example,
            // files of 300 and 700 bytes give 1000.
            long total_size = 0;

            for (int i = 0; i < files.size(); i++)
            {
                File current = files.get(i);

                total_size += current.length();
            }

            JSONObject jsonHeader = new JSONObject();
            jsonHeader.put("device", context.getString(R.string.device_type));
            jsonHeader.put("sender", userName);
            jsonHeader.put("uuid", uuid);
            jsonHeader.put("type", "file-transfer");
            jsonHeader.put("transfer_id", transferID);
            jsonHeader.put("version", context.getString(R.string.current_protocol_version));
            jsonHeader.put("file_transfer_size", total_size);
            jsonHeader.put("file_transfer_count", files.size());

            byte[] jsonBytes = jsonHeader.toString().getBytes();
            os.write(jsonBytes, 0, jsonBytes.length);
            os.write(0);
            // The 0 byte ends the header.
            os.flush();

            // wait for accept or reject
            boolean proceed = true;
            is = s.getInputStream();

            // Reads replies byte by byte, up to 2000 bytes, until a 0 byte or end of stream. An
            // empty reply or a closed stream ends the wait and the transfer proceeds. Error types
            // other than outdated/rejected/no space, and unknown types, keep waiting.
            while (proceed)
            {
                byte[] replyBytes = new byte[2000];
                int bytesRead = 0;
                for (bytesRead = 0; bytesRead < 2000; bytesRead++)
                {
                    int receivedData = is.read();
                    replyBytes[bytesRead] = (byte) receivedData;
                    if (receivedData <= 0)
                        break;

                }
                if (bytesRead != 0)
                {
                    // The reply is cut at its first 0 byte before it is parsed.
                    String tmpJson = new String(replyBytes);
                    String jsonString = tmpJson.substring(0, tmpJson
                            .indexOf(0x0));

                    JSONObject reply = new JSONObject(jsonString);
                    String type = reply.getString("type");

                    if (type.equalsIgnoreCase("error"))
                    {
                        String error = reply.getString("error");
                        if (error.equalsIgnoreCase("outdated"))
                        {
                            // An "outdated" reply means this sender is the older side, so the
                            // message names the user's own version.
                            ZendService.hideFileSending(sendingID,
                                    "Your version not uptodate.");

                            ZendActivity.showSendingError("", "outdated", name);

                            return;
                        }
                        else if (error.equalsIgnoreCase("rejected"))
                        {
                            ZendService.hideFileSending(sendingID,
                                    "Transfer rejected.");

                            return;
                        }
                        else if (error.equalsIgnoreCase("no space"))
                        {
                            // For "no space", the row id goes to showSendingError instead of being
                            // hidden here.
                            ZendActivity.showSendingError(sendingID, "no space", name);
                            return;
                        }
                    }
                    else if (type.equalsIgnoreCase("accept"))
                        break;
                }
                else
                    break;
            }

            // started is set right after startTransfer, so the catch block ends the transfer only
            // if it was begun.
            ZendService.startTransfer();
            started = true;

            if (s == null)
                return;

            ZendActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ZendService.setSendingProgress(sendingID, 0);
                }
            });

            int size = 0;
            long totalSent = 0;

            for (int i = 0; i < files.size(); i++)
            {
                File file = files.get(i);
                // Each file is read in chunks of at most 1000 bytes.
                mybytearray = new byte[1000];
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);

                JSONObject jsonFileTransfer = new JSONObject();
                try
                {
                    jsonFileTransfer.put("name", file.getName());
                    // The octal literal 0777 is written to the JSON as 511.
                    jsonFileTransfer.put("mode", 0777);
                    jsonFileTransfer.put("size", file.length());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // The per-file header gives the name, mode and size; a 0 byte follows, then
                // exactly that many raw bytes.
                byte[] jsonFileTransferBytes = jsonFileTransfer.toString()
                        .trim().getBytes();

                os.write(jsonFileTransferBytes, 0, jsonFileTransferBytes.length);
                os.write(0);

                while ((size = bis.read(mybytearray)) != -1)
                {
                    os.write(mybytearray, 0, size);
                    totalSent += size;
                    // The 100L makes the product a long, so large files don't overflow an int; for
                    // example, 250 of 1000 bytes gives 25. If every file is empty, read returns -1
                    // at once and this line never runs. Each chunk posts its own UI update.
                    final int progress = (int) (100L * totalSent / total_size);
                    ZendActivity.getInstance().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ZendService.setSendingProgress(sendingID, progress);
                        }
                    });
                }
                bis.close();
                // Only the last file is followed by an extra 0 byte, which marks the end of the
                // whole transfer.
                if (i == files.size() - 1)
                    os.write(0);
                os.flush();
            }
            // The files-sent count in preferences grows by the number of files in this send.
            SharedPreferences.Editor editor = settings.edit();
            int nb_sent = settings.getInt("pref_files_sent", 0);
            editor.putInt("pref_files_sent", nb_sent + files.size());
            editor.commit();

            // On success the row closes and the transfer stops on the UI thread, with false passed
            // as the flag, unlike the failure path.
            ZendActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ZendService.hideFileSending(sendingID, "Sent Successfully");
                    ZendService.stopTransfer(false);
                }
            });

            os.close();
            s.close();

        }
        catch (Exception e)
        {
            // After a failure, first tries to read an error object that the receiver may have
            // sent. If that fails, the row reports either a network error or the user's own
            // cancel.
            e.printStackTrace();
            boolean unknownError = false;

            if (s != null)
            {
                try
                {
                    // Reads at most 1000 bytes into the buffer.
                    byte[] buffer = new byte[10000];
                    is.read(buffer, 0, 1000);
                    String temp = new String(buffer);
                    // Everything after the first '}' is dropped before parsing; for example,
                    // {"type":"error","error":"x"} parses to the error "x".
                    String str = temp.substring(0, temp.indexOf('}') + 1);
                    JSONObject obj = new JSONObject(str);
                    final String error = obj.getString("error");

                    ZendActivity.showSendingError(sendingID, error, name);
                }
                catch (Exception e2)
                {
                    unknownError = true;
                    e2.printStackTrace();
                }
            }
            if (unknownError)
            {
                // downloadIsCancelled tells the user's cancel apart from a network failure. Only a
                // cancel reports "cancelled" to the receiver, with this send's transfer id.
                if (!ZendService.adapter.downloadIsCancelled(sendingID))
                {
                    Log.v("HIDEFILE", "Network error");
                    ZendService.hideFileSending(sendingID, "Network error");
                    ZendActivity.showDialog(CustomDialog.GENERIC, name, null, null);
                }
                else
                {
                    Log.v("HIDEFILE", "You cancelled");
                    ZendService.hideFileSending(sendingID,
                            "You cancelled the transfer.");

                    sendErrorReport(context, transferID, "cancelled", host, port);
                }
            }
            // However it failed, a send that had started ends its transfer.
            if (started)
                ZendService.stopTransfer(true);
        }
        finally
        {
            // Every way out of the send, refused, failed or done, closes the socket.
            try
            {
                if (s != null)
                    s.close();
            }
            catch (IOException e3)
            {
                e3.printStackTrace();
            }
        }
    }

}
