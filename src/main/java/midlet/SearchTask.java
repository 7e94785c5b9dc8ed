/*
 * A TimerTask that logs a message and starts a search on the ServiceSearchManager passed as the
 * second constructor argument.
 */
package midlet;

import java.util.TimerTask;

final class SearchTask extends TimerTask 
{
	
    public SearchTask(ServiceSearchManager aSearcher, ServiceSearchManager serviceSearcher)
    {
    	this.searcher=serviceSearcher;
    }
    
    public final void run()
    {
    	AppController.instance.log("Zaczynam wyszukiwanie");
    	searcher.startSearch();
    }
    
    private ServiceSearchManager searcher;
}
