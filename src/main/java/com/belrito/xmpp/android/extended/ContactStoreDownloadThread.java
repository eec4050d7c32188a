package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/************************************************************************
 * This thread downloads the contact data from private data storage.
 * 
 ***********************************************************************/
public class ContactStoreDownloadThread extends Thread {
    /** private static attributes */
    private static final String TAG = Log.getTagClient(ContactStoreDownloadThread.class);

    /** private attributes */
    private String              ownJid;
    private PrivateDataManager  privateDataManager;
    private Context             ctx;
    private Connection          con;
    private long                timeout;
    private boolean             isFirstTime;
    private String              pubSubService;
    private UserConfiguration   config;

    /**
     * Keeps the connection, configuration and timeout; no network work happens until run() starts.
     */
    public ContactStoreDownloadThread(Context ctx,
                                      Connection con,
                                      UserConfiguration config,
                                      boolean isFirstTime,
                                      String pubSubService) {
        ownJid          = config.getOwnJid();
        this.ctx        = ctx;
        this.isFirstTime= isFirstTime;
        timeout         = config.getTimeout();
        this.con        = con;
        this.config     = config;
        this.pubSubService = pubSubService;
        
        // Private data is requested for the user's own JID, so every get below reads this user's
        // storage.
        privateDataManager = new PrivateDataManager(con, ownJid);
    }
    
    /** Loads the contact data (from private storage or from the local file) and hands it to the address book manager */
    @Override
    public void run() {    
        Addressbook addressbook = new Addressbook();
        // Starts true so that if all ten timestamp checks fail, the full download is still tried.
        boolean shouldDownloadStorage = true;
        int counter = 0;
        
        // Check if contact storage has been changed using the stored timestamp. Retry until successful or
        // number of retries is exceeded; stop if connection is closed
        while(counter < 10) {
            try {
                shouldDownloadStorage = shouldDownloadStorage();
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (!con.isConnected())   return;
            }
            
            try {   sleep(timeout);     } 
            catch (InterruptedException e) { Log.e(TAG, e.getMessage(), e);   }
            
            counter++;
        }
        
        // download private storage if timestamp updated. 
        if (shouldDownloadStorage) {
            // The provider has to be registered before getPrivateData, or the reply would not be
            // parsed into an Addressbook.
            PrivateDataManager.addPrivateDataProvider("contact_storage",
                                                      "bsft-private-storage",
                                                      new ContactStorageDataProvider());
            
            // try downloading private data storage. break loop if successful or number of retry is exceeded; stop if connection is closed
            counter = 0;
            while(counter < 10) {
                try {
                    addressbook = (Addressbook) privateDataManager.getPrivateData("contact_storage", "bsft-private-storage");
                    // A null result means the server answered but had no parsable contact XML,
                    // which counts as a successful empty download.
                    if(addressbook == null) {
                        Log.e(TAG, "Private storage downloaded successfully, but no valid XML to be parsed => Start from fresh address book");
                        addressbook = new Addressbook();
                        addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
                    }
                    break;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (!con.isConnected())     return;
                }
                
                try {   sleep(timeout);    } 
                catch (InterruptedException e) {   Log.e(TAG, e.getMessage(), e);  }
                
                counter++;
            }
            
            // update intial download state to failed download
            if(addressbook.getDownloadState() == Addressbook.INITIAL_DOWNLOAD_STATE)
                addressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);
        } else {
            // if no updated storage, then read from file and parse
            String addrXml = ContactStoreWriter.readFromFile(ctx, ownJid);
            addressbook = ContactStoreParser.getAddressbook(addrXml);
            addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
        }
        
        // hand the loaded address book to the manager
        // The manager is always given an address book, even a failed or empty one, so it can react
        // to the download state.
        AddressbookManager addMgr = XMPPConnector.getInstance(ctx).getAddressbookManager();
        addMgr.onAddressbookLoaded(addressbook);
        
        // Subscribing only on the first run keeps repeated loads from sending another subscribe
        // request.
        if(isFirstTime) {
            // subscribe to pubusb storage
            counter = 0;
            while(counter < 10) {
                try {
                    sendContactStoragePubSub("subscribe");
                    return;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    // item-not-found means the node does not exist yet, so it is created; once it
                    // is, the attempt is not counted against the ten retries.
                    if(e.getMessage().contains("item-not-found(404)")) {
                        if(handleNewContactStoragePubSubNode())
                            counter--;
                    }
                    else {
                        if(!con.isConnected())
                            return;
                        
                        try {   sleep(timeout);     } 
                        catch (InterruptedException e1) {  Log.e(TAG, e1.getMessage(), e1);   }
                    }
                }
                
                counter++;
            }
        }
    }
    
    /**
     * If the pubsub node does not exist on server, create a new pubsub node.
     * 
     * @return true when the node was created
     */
    private boolean handleNewContactStoragePubSubNode() {
        // Makes up to ten create attempts, sleeping one timeout between them, and gives up early
        // if the connection is closed.
        int counter = 0;
        
        while(counter < 10) {
            try {   
                sendContactStoragePubSub("create");     
                return true;  
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if(!con.isConnected())      break;
            }
            
            try {   sleep(timeout);     } 
            catch (InterruptedException e) {    Log.e(TAG, e.getMessage(), e);  }
            
            counter++;
        }
        return false;
    }

    /**
     *  Requests only the timestamp from the private data.
     *  
     *  If it is newer than the device's last stored timestamp, the whole contact list
     *  should be downloaded.
     */
    private boolean shouldDownloadStorage() throws XMPPException {
        // Registering the timestamp provider first makes the reply parse into DefaultPrivateData
        // so the value can be read.
        PrivateDataManager.addPrivateDataProvider("timestamp", "bsft-private-storage", new TimestampDataProvider());
       
        DefaultPrivateData defData = (DefaultPrivateData) privateDataManager.getPrivateData("timestamp", "bsft-private-storage");
        String timestamp = defData.getValue("timestamp");
        
        // check if latest timestamp is different from stored one and return result accordingly
        return ContactStoreTimestampUtils.isNewerDownload(ctx, timestamp, ownJid);
    }
       
    /** Provider parsing contact data from private data storage */
    private class ContactStorageDataProvider implements PrivateDataProvider {
        @Override
        public Addressbook parsePrivateData(final XmlPullParser parser) throws Exception {
            // use ContactStoreParser for parsing XML
            return ContactStoreParser.getAddressbook(parser);
        }
    }
    
    /** Provider parsing the timestamp from private data storage */
    private class TimestampDataProvider implements PrivateDataProvider {
        @Override
        public DefaultPrivateData parsePrivateData(final XmlPullParser parser) throws Exception {
            DefaultPrivateData result = new DefaultPrivateData("timestamp", "bsft-private-storage");
            boolean done = false;
            
            String name, text;
            int eventType;
            
            // iterate through timestamp xml
            while (!done) {
                eventType = parser.next();
                
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    if (parser.isEmptyElementTag()) {
                        result.setValue(name, "");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    text = parser.getText();
                    result.setValue("timestamp", text);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("timestamp")) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }
    
    /**
     *  Creates or subscribes to the contact storage update PubSub node.
     *  
     *  Following is the child element of the request
     *      <pubsub xmlns="http://jabber.org/protocol/pubsub">
     *          <create node="contact-storage-update-<user>-<service>" jid="<own jid>"/>
     *      </pubsub>
     *  
     *  @param pubSubType - either 'create' or 'subscribe' to a pubsub node.
     */
    private void sendContactStoragePubSub(final String pubSubType) throws Exception {
        IQ pubSubRequest = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
                // The node name joins user and service, for example user "alice" and service
                // "example.com" give contact-storage-update-alice-example.com.
                buf.append("<" + pubSubType + " node=\"contact-storage-update-").append(config.getUser()).append("-").append(config.getService()).append("\" jid=\"").append(ownJid).append("\"/>");
                buf.append("</pubsub>");
                return buf.toString();
            }
        };
        
        pubSubRequest.setType(IQ.Type.SET);
        pubSubRequest.setTo(pubSubService);
        
        String packetID = pubSubRequest.getPacketID();
        PacketFilter responseFilter = new PacketIDFilter(packetID);
        // The collector is created before sending so a fast reply cannot be missed, and it is
        // cancelled after the wait, or a failed send, so it stops collecting packets.
        PacketCollector response = con.createPacketCollector(responseFilter);
        IQ result;
        try {
            con.sendPacket(pubSubRequest);
            // Waits at most one timeout; a missing reply and an error reply both become
            // XMPPException so the callers retry.
            result = (IQ) response.nextResult(timeout);
        } finally {
            response.cancel();
        }
        if (result == null){
            throw new XMPPException("No response from the server.");
        }else if (result.getType() == IQ.Type.ERROR){
            throw new XMPPException(result.getError());
        }
    }
}
