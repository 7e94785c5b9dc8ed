/*
 * Runs Bluetooth discovery of nearby users and publishes the local profile as service attributes.
 * The constructor starts a BluetoothServer thread with four attribute records and wires static
 * fields of ChatPeer. startSearch launches a BluetoothScanner and a watchdog thread that cancels
 * the scan after 60 seconds. onServiceSearchCompleted parses each found record into a
 * ProfileRecord and hands the profiles to the controller, then scheduleSearch queues the next scan
 * on a timer. deliver sends a packet to a known peer, or else offers the message to xmppCallbacks.
 */
package midlet;

import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;

public final class ServiceSearchManager
    implements Runnable, SearchListener, LifecycleListener
{
    /**
     * Attribute IDs requested from remote services; they match the four IDs built by buildRecords
     * and parsed on completion.
     */
    private int[] attributeIds = {
        1000, 1001, 1002, 1003
    };

    private BluetoothServer btServer;
    ContactRegistry devices;
    private AppController app;
    private Random random;
    private Timer timer;
    private BluetoothScanner scanner;
    /**
     * Raised by resetTimeout; scheduleSearch uses it to lengthen the delay before the next search.
     */
    private int timeoutLevel;
    /**
     * Seconds counted by the watchdog in run; the scan is cancelled when this reaches 60.
     */
    private int elapsedSeconds;
    /**
     * Guards startSearch against a second concurrent search until completion clears it.
     */
    private boolean searching;
    /**
     * Keeps the watchdog loop in run alive.
     */
    private boolean running;
    private boolean stopRequested;

    public ServiceSearchManager(AppController app)
    {
        this.app = app;
        // ChatPeer reads the controller, this manager and the queue from static fields, so they
        // are set before any peer is created.
        ChatPeer.controller = app;
        ChatPeer.searchManager = this;
        devices = new ContactRegistry(app, this);
        random = new Random(System.currentTimeMillis());
        // With attribute requests off, the scanner receives null instead of the ID list.
        if(!app.settings.isAttributeRequestOn()) attributeIds = null;
        btServer = new BluetoothServer("Inspiro", "2c25e2eb315411dc83140800200c9a66", buildRecords(), this);
        (new Thread(btServer)).start();
        ChatPeer.queue = new RequestQueue(app);
    }

    public final void requestStop()
    {
        stopRequested = true;
    }

    public final void startSearch()
    {
        // A search already in progress makes the call a no-op.
        if(searching) return;
        // A pending scheduled search is cancelled, since this call starts one now.
        cancelTimer();
        searching = true;
        running = true;
        elapsedSeconds = timeoutLevel = 0;
        // The watchdog thread is started only after scanner is assigned, as run calls cancelScan
        // on it.
        scanner = new BluetoothScanner("2c25e2eb315411dc83140800200c9a66", attributeIds, this);
        (new Thread(this)).start();
        app.startScan();
    }

    private byte[] buildSettingsRecord() {
        // 24 bytes: day at 0, month at 1, year as a short at 2, height as a short at 4, phone code
        // as a long at 6, five single bytes at 14 to 18, gender at 19 and image version as an int
        // at 20. The 1001 branch of onServiceSearchCompleted reads the same offsets.
        byte buff[] = new byte[24];
        LittleEndianBytes.writeByte(buff, 0, app.settings.getBirthDay());
        LittleEndianBytes.writeByte(buff, 1, app.settings.getBirthMonth());
        LittleEndianBytes.writeShort(buff, 2, app.settings.getBirthYear());
        LittleEndianBytes.writeShort(buff, 4, app.settings.getHeight());
        LittleEndianBytes.writeLong(buff, 6, app.settings.getPhoneCode());
        LittleEndianBytes.writeByte(buff, 14, app.settings.getGoals());
        LittleEndianBytes.writeByte(buff, 15, app.settings.getEyeColor());
        LittleEndianBytes.writeByte(buff, 16, app.settings.getHairColor());
        LittleEndianBytes.writeByte(buff, 17, app.settings.getEducation());
        LittleEndianBytes.writeByte(buff, 18, app.settings.getOptions());
        LittleEndianBytes.writeByte(buff, 19, app.settings.getGender());
        LittleEndianBytes.writeInt(buff, 20, app.settings.getImageVersion());
        return buff;
    }

    private ByteSequence[] buildRecords() {
        ByteSequence attrs[] = new ByteSequence[4];
        // Sized for the address and the display name plus one separator byte; the parser reads the
        // nick after uid.length() + 1.
        byte buff[] = new byte[app.settings.getDeviceAddress().length() + app.settings.getDisplayName().length() + 1];
        int offset = 0;
        offset += StringCodec.writeStringWithCharset(buff, offset, app.settings.getDeviceAddress(), null);
        offset += StringCodec.writeStringWithCharset(buff, offset, app.settings.getDisplayName(), null);
        attrs[0] = new ByteSequence(1000, buff);
        buff = buildSettingsRecord();
        attrs[1] = new ByteSequence(1001, buff);
        buff = new byte[app.settings.getDescription().length()];
        StringCodec.writeStringWithCharset(buff, 0, app.settings.getDescription(), null);
        attrs[2] = new ByteSequence(1002, buff);
        buff = new byte[app.settings.getInterests().length()];
        StringCodec.writeStringWithCharset(buff, 0, app.settings.getInterests(), null);
        attrs[3] = new ByteSequence(1003, buff);
        return attrs;
    }

    public final void refreshRecords()
    {
        try {
            // Replaces all four published attributes; failures are ignored.
            btServer.updateAttributes(buildRecords());
        }
        catch(Exception exception) { }
    }

    public final void sendSettings()
    {
        try {
            ByteSequence attrs[] = new ByteSequence[1];
            // Only the settings attribute 1001 is republished.
            attrs[0] = new ByteSequence(1001, buildSettingsRecord());
            btServer.updateAttributes(attrs);
        }
        catch(Exception exception) { }
    }

    public final void onServiceSearchCompleted(ServiceRecord records[], int error)
    {
        searching = false;
        // The watchdog stops with the search, as scanner is gone.
        running = false;
        scanner = null;
        scheduleSearch();
        app.stopScan();
        if(error != 0) app.log((new StringBuffer()).append("Service search ERROR!: ").append(error).toString());
        if(records == null) return;
        app.log((new StringBuffer()).append("ss completed: ").append(records.length).toString());
        // Registry entries of kind 0 become 1 before the records are read, and those still at 1
        // afterward become 2.
        for(int i = 0; i < devices.count(); i++)
            if(devices.entryAt(i).kind == 0) devices.entryAt(i).kind = 1;

        Vector found = new Vector();
        for(int i = 0; i < records.length; i++)
        {
            ChatPeer peer = null;
            try
            {
                ServiceRecord rec = records[i];
                int attrs[] = rec.getAttributeIDs();
                ProfileRecord profile = new ProfileRecord();
                String url;
                // A record with no service URL is skipped.
                if((url = BluetoothScanner.getServiceUrl(rec)) == null) continue;
                peer = devices.getOrCreate(profile.uid, url);
                for(int z = 0; z < attrs.length; z++)
                {
                    switch(attrs[z])
                    {
                    case 1000:
                    {
                        byte[] payload = ByteSequence.toBytes(rec.getAttributeValue(1000));
                        profile.uid = StringCodec.readStringWithCharset(payload, 0, 0, null);
                        profile.nick = StringCodec.readStringWithCharset(payload, (profile.uid.length() + 1), 0, null);
                        devices.getOrCreate(profile.uid, url);
                        break;
                    }

                    case 1001:
                    {
                        byte[] payload = ByteSequence.toBytes(rec.getAttributeValue(1001));
                        profile.birthDay = LittleEndianBytes.readByte(payload, 0);
                        profile.birthMonth = LittleEndianBytes.readByte(payload, 1);
                        profile.birthYear = LittleEndianBytes.readShort(payload, 2);
                        profile.height = LittleEndianBytes.readShort(payload, 4);
                        profile.codedPhone = LittleEndianBytes.readLong(payload, 6);
                        profile.contactGoal = LittleEndianBytes.readByte(payload, 14);
                        profile.eyeColor = LittleEndianBytes.readByte(payload, 15);
                        profile.hairColor = LittleEndianBytes.readByte(payload, 16);
                        profile.education = LittleEndianBytes.readByte(payload, 17);
                        profile.moduleFlags = LittleEndianBytes.readByte(payload, 18);
                        profile.genderFlags = LittleEndianBytes.readByte(payload, 19);
                        profile.imageVersion = LittleEndianBytes.readInt(payload, 20);
                        break;
                    }

                    case 1002:
                    {
                        byte[] payload = ByteSequence.toBytes(rec.getAttributeValue(1002));
                        profile.description = StringCodec.readStringWithCharset(payload, 0, 0, null);
                        break;
                    }

                    case 1003:
                    {
                        byte[] payload = ByteSequence.toBytes(rec.getAttributeValue(1003));
                        profile.interests = StringCodec.readStringWithCharset(payload, 0, 0, null);
                        break;
                    }

                    case 300:
                        if(url == null)
                        {
                            url = (String)rec.getAttributeValue(300).getValue();
                            peer = devices.getOrCreate(profile.uid, url);
                        }
                        break;
                    }
                }

                // A record without a uid is treated as a failure and handled in the catch below
                // instead of being added to found.
                if(profile.uid == null || profile.uid.length() == 0) throw new Exception();
                found.addElement(profile);
            }
            catch(Exception exception)
            {
                app.log((new StringBuffer()).append("RPSSCompl:").append(exception.toString()).toString());
                boolean requestProfile;
                // Without a peer there is nobody to ask for the profile.
                if(peer == null)
                {
                    requestProfile = false;
                }
                else
                {
                    ChatPeer known = devices.findByAddress(peer.key);
                    NearbyUser user;
                    // A connected user only gets its timeout set instead of a resend
                    if(known != null && (user = app.userList.findByUid(known.username)) != null && user.isConnected())
                    {
                        // A connected user only has its timeout set to 3, and no request is sent.
                        user.timeout = 3;
                        requestProfile = false;
                    }
                    else requestProfile = true;
                }
                if(requestProfile)
                {
                    String address = app.settings.getDeviceAddress();
                    // The packet is the header written by PacketHeader with type 0 and the local
                    // address, using buff.length - 6 as its length; each request takes the next
                    // app.sequence value.
                    byte buff[] = new byte[address.length() + 7];
                    PacketHeader.write(buff, 0, (short)0, address, buff.length - 6);
                    app.sequence++;
                    peer.deliver(buff, false, app.sequence, null);
                }
            }

        }

        for(int i = 0; i < devices.count(); i++)
            if(devices.entryAt(i).kind == 1) devices.entryAt(i).kind = 2;

        // Called once after every record is handled, before the profiles reach the controller.
        app.userList.finishUpdate();
        ProfileRecord profiles[] = new ProfileRecord[found.size()];
        for(int i = 0; i < profiles.length; i++)
            profiles[i] = (ProfileRecord)found.elementAt(i);

        // found holds only the profiles that had a uid, in record order.
        app.onClientsAvailable(profiles);
    }

    public final void cancelTimer()
    {
        if(timer != null) {
            // The timer is dropped after cancel so the next schedule creates a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Schedules only when isAutoScan is true. The delay is 300000 ms plus 30000 per timeoutLevel,
     * capped at 600000 from level 10, plus 0 to 6 × 15000 ms. For example, level 2 with rnd 4
     * gives 360000 + 60000 = 420000 ms.
     */
    public final void scheduleSearch()
    {
        if(!app.settings.isAutoScan()) return;
        int rnd = random.nextInt(7);
        int delay = 0;
        switch(timeoutLevel)
        {
        case 0:
            delay = 300000;
            break;

        case 1:
            delay = 330000;
            break;

        case 2:
            delay = 360000;
            break;

        case 3:
            delay = 390000;
            break;

        case 4:
            delay = 420000;
            break;

        case 5:
            delay = 450000;
            break;

        case 6:
            delay = 480000;
            break;

        case 7:
            delay = 510000;
            break;

        case 8:
            delay = 540000;
            break;

        case 9:
            delay = 570000;
            break;

        default:
            delay = 600000;
            break;
        }
        delay += rnd * 15000;
        // A new Timer each time; startSearch cancels any pending one through cancelTimer.
        timer = new Timer();
        timer.schedule(new SearchTask(this, this), delay);
    }

    public final void onAccepted(BluetoothClient client)
    {
        if(!stopRequested)
            client.close();
        // Each accepted client is wrapped in a BtSession bound to the controller and this manager.
        new BtSession(client, app, this);
        app.log("Server Connection: Accept");
    }

    public final void onStop()
    {
        app.log("Serwer zakonczyl nasluchiwanie");
    }

    public final void onListening(boolean listening)
    {
        // A failed start is recorded in protocolFailed before the ready handshake below.
        if(!listening) app.protocolFailed = true;
        synchronized(app)
        {
            // The first call only sets protocolReady; once it is set, later calls wake a thread
            // waiting on app.
            if(!app.protocolReady) app.protocolReady = true;
            else app.notify();
        }
        app.log((new StringBuffer()).append("Serwer zaczął nasłuchiwać: ").append(listening).toString());
    }

    public final void onStart()
    {
        app.log("Serwer zaczyna nasłuchiwać");
    }

    /**
     * For an unknown user, no packet is sent and only the entry status is updated: 5 if the
     * xmppCallbacks accepts, otherwise 0.
     */
    public final boolean deliver(String user, byte payload[], int entryId, String text)
    {
        ChatPeer peer;
        if((peer = devices.findByUsername(user)) == null)
        {
            if(app.xmppCallbacks != null && app.xmppCallbacks.sendMessage(user, text)) app.updateEntryStatus(entryId, 5);
            else app.updateEntryStatus(entryId, 0);
            return false;
        } else
        {
            // Known peers get a packet built from the local address, the server URL, the display
            // name, the recipient and the payload; true means it went to a Bluetooth peer.
            String localUser = app.settings.getDeviceAddress();
            byte packet[] = Packet.encode(localUser, btServer.getConnectionUrl(), app.settings.getDisplayName(), user, payload);
            peer.deliver(packet, false, entryId, text);
            return true;
        }
    }

    public final String getLocalAddress()
    {
        // The URL clients use to reach the local server.
        return btServer.getConnectionUrl();
    }

    public final void resetTimeout()
    {
        // Each call adds 30000 ms to the next scheduled delay, up to level 10, and zeroes
        // elapsedSeconds so the watchdog restarts its 60-second count: a call at 40 seconds moves
        // cancellation to 100 seconds after the start.
        timeoutLevel++;
        elapsedSeconds = 0;
    }

    public final void stopCounting()
    {
        // Ends the watchdog loop on its next pass without cancelling the scan.
        running = false;
    }

    public final void run()
    {
        do
        {
            if(!running)
                break;
            try
            {
                // An interrupt is only printed, and that second still counts.
                Thread.sleep(1000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            // At exactly 60 ticks the scan is cancelled and the watchdog ends.
            if(++elapsedSeconds != 60)
                continue;
            scanner.cancelScan();
            break;
        } while(true);
    }
}
