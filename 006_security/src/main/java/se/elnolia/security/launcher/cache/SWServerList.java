/*
 * Fetches, for each host, a list of software server names from a configuration file served by that
 * host, and caches it in memory. readSWServerList must run for a host before getSWServerList
 * returns anything for it. Servers passed to quarantineSWServer are removed from every cached
 * list. They are also removed from lists fetched later, because each successful read applies the
 * quarantine again.
 */
package se.elnolia.security.launcher.cache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * Handles caching of the SWServer configuration
 * 
 */
public class SWServerList {
    private static Logger logger = Log
            .getLogger(SWServerList.class.getName());

    /**
     * Supplies the path of the configuration file, which is joined to the host's protocol, host
     * and port.
     */
    private PropertyManager pm;

    /**
     * Maps a host name to its list of server name strings; a host appears only after a successful
     * fetch, possibly with an empty list.
     */
    private Map NEToServerList = new HashMap();
    
    /**
     * Server names removed from all lists; additions are never undone.
     */
    private List quarantinedServers = new ArrayList();

    /**
     * 
     * @param pm
     *            property manager used to look up the configuration path
     */
    public SWServerList(PropertyManager pm) {
        this.pm = pm;
    }

    /**
     * Returns at once when the host is already cached, so a list is fetched at most once per host.
     * A failed fetch stores nothing and is retried on the next call.
     */
    void readSWServerList(URL localURL) throws CacheException {

        if (NEToServerList.containsKey(localURL.getHost())) {
            logger.fine("SW_server.cfg already fetched for " + localURL.getHost());
            return;
        }

        URL serverUrl = null;
        try {
            String swserverAddressPath = pm
                    .getString(
                            "se.elnolia.security.launcher.swserver_address_url",
                            true);
            
            // Only the path comes from configuration; protocol, host and port are taken from
            // localURL, so the file is read from the same node.
            serverUrl = new URL(localURL.getProtocol(), localURL.getHost(),
                    localURL.getPort(), swserverAddressPath);
        } catch (MalformedURLException e) {
            throw new CacheException(
                    "Could not construct URL for swserver_address.cfg");
        }
        String prefix = ",";
        StringBuffer n = new StringBuffer();
        InputStream inputStream = null;
        try {
            inputStream = serverUrl.openConnection()
                    .getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    inputStream));
            // Lines are joined with commas, so servers may be given one per line, comma-separated
            // on one line, or both.
            String strLine = br.readLine();
            while (strLine != null) {
                n.append(strLine);
                n.append(prefix);
                strLine = br.readLine();
            }
            br.close();
            
        } catch (FileNotFoundException e) {
            logger.fine("Did not find software server configuration on node: "
                            + localURL.getHost());
            throw new CacheException("No SW server configuration found.");
        } catch (IOException e) {
            logger.fine("Did not find software server configuration on node: "
                    + localURL.getHost());
            throw new CacheException("No SW server configuration found.");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.fine("Could not close software server configuration stream");
                }
            }
        }
        // Example: the lines "a", "" and "b,c" give "a,,b,c,", which splits into a, empty, b and
        // c. split drops the trailing empty string and the filter below drops the inner one.
        String[] serverList = n.toString().split(prefix);

        
        ArrayList serverListArrayList = new ArrayList();
        for(int i =0; i< serverList.length;i++){
            if(serverList[i].length()>0){
                serverListArrayList.add(serverList[i]);                
            }
        }
        
        // Stored even when empty, so an empty file still counts as fetched.
        NEToServerList.put(localURL.getHost(), serverListArrayList);
        
        if(serverListArrayList.isEmpty()){
            logger.fine("No software servers were specified in configuration on node: " + localURL.getHost());
        }
        cleanQuarantinedSWServers();
    }

    /**
     * Get the listed servers from the swserver file.
     * 
     * @return String[] with the names of servers to use ordered after
     *         preference.
     */
    String[] getSWServerList(URL localURL) {
        // Returns a fresh array in file order minus quarantined servers, or an empty array for a
        // host never fetched.
        List neResult = (List)NEToServerList.get(localURL.getHost());

        if(neResult != null){
            return (String[])neResult.toArray(new String[0]);
        } else {
            return new String[0];
        }
        
    }
    
    
    /**
     * Quarantine applies across all hosts; adding the same name again has no further effect on the
     * lists.
     */
    void quarantineSWServer(String server){
        logger.fine("Put " + server +" into quarantine.");
    	quarantinedServers.add(server);
    	cleanQuarantinedSWServers();
    }
    
    /**
     * removeAll drops every occurrence of each quarantined name from each cached list.
     */
    private void cleanQuarantinedSWServers(){
        Iterator neContents = NEToServerList.values().iterator();
        
        while (neContents.hasNext()) {
            ArrayList serverList = (ArrayList) neContents.next();
            if(serverList.removeAll(quarantinedServers)){
                logger.fine("Removed server from NEToServerList");
            }
        }
    	
    }
    
          
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError with the same message.
     */
    static Class classForName(String pClassName) {
        try {
          return Class.forName(pClassName);
        }
        catch(java.lang.ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
}
