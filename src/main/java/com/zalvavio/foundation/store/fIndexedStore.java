/*
 * Presents an fStore view whose event bookkeeping comes from an fEventIndexManager, while
 * storage-level figures come from a wrapped fStore. Key bounds, event count, containment,
 * single-key removal, clearing, destroy and close are answered by the index. Free percentage, used
 * space, corruption, the iterator, task state, cache ratio, memory, stored times and key
 * persistence are forwarded to the store. Adding, replacing, allocating keys, renaming,
 * maintenance and sync settings throw instead of acting. The constructor is protected, so
 * instances come from subclasses or from code in the same package.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;

public class fIndexedStore implements fStore {
    /**
     * The underlying store, consulted for storage-wide figures and index registration; this class
     * never destroys or closes it.
     */
    private final fStore myStore;
    /**
     * The index that decides which keys this view reports; destroy, close and removeAll act on it
     * alone.
     */
    private final fEventIndexManager myIndex;
    
    protected fIndexedStore(fStore store, fEventIndexManager indexManager) {
         myIndex = indexManager;
         myStore = store;
    }
    
    public void destroy() throws IOException {
         // Only the index is destroyed here; no destroy call reaches the wrapped store.
         myIndex.destroy();
    }

    public fEventIndexManager createIndex(String id, long startkey, fFilter filter, fStoreIndexStatus status, boolean indexOwner, StoreLogger logger) throws IOException{
        // A view already backed by an index refuses a second one, reported as an IOException like
        // other creation failures.
        throw new IOException("Store is already indexed");
    }
     
    public fFilteredExclusiveIndexManager createFilteredIndex(String id, fFilter filter, fEventIndexManager parentIndex, StoreLogger logger) throws IOException {
        
        return null;
    }
    
    public boolean tasksRunning() {
        
        return myStore.tasksRunning();
    }
    
    public void setupEventTasks(Object o, fChangeNotifiable callback, long timer, boolean maxOutstanding) {
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public void performMaintenance(fMaintenanceListener cbk){
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public void renameStore(String name) {
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public fStoreTaskManager getEventTasks() {
        throw new UnsupportedOperationException("Function not supported");

    }
    
    public fEventManager getEventStore() {
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public fBaseEvent getEvent(long i) {
        
        if( myIndex.hasOutstandingEvent(i) ){
            if( myStore.getEvent(i) != null){
                System.err.println("Need to have the event allocated");
            }
        }
            
            
        
        return null;
    }
    
    public int getEvents(long start, fBaseEvent[] target) {
        for(int x =0 ; x < target.length ; x ++){
            
        }
        
        
       return 0;
    }
    
    public fBaseEvent[] getEvents(fFilter filter) {
        return new fBaseEvent[0];
    }
    
    public long getFirstEventKey() {
        // The first key comes from the index, not from the wrapped store.
        return myIndex.getFirstKey();
    }
    
    public void setLastEventKey(long last) throws IOException {
        // Throws Error rather than UnsupportedOperationException, so handlers that catch
        // RuntimeException will not stop it.
        throw new Error("Function not supported");
    }
    
    public long getLastEventAvailableKey() {
       // Returns the same index value as getLastEventKey, so the two never differ on this view.
       return myIndex.getLastKey();
    }
    public long getLastEventKey() {
        return myIndex.getLastKey();
    }
    
    public long allocateEventKey() {
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public long getNumberOfEvents() {
        // The count is the index length, not the wrapped store's event count.
        return myIndex.getLength();
    }
    
    public boolean containsEvent(long key) {
        
        // Containment is decided by the index alone: a key counts as present while it is
        // outstanding there.
        return myIndex.hasOutstandingEvent(key);
    }
    
    public float getPercentageFree() {
        return myStore.getPercentageFree();
    }
    
    public int removeEvent(long key) {
        // Maps the index's boolean result onto the interface's count, giving 1 when the key was
        // removed and 0 otherwise.
        if( myIndex.remove(key)){
            return 1;
        }
        else{
            return 0;
        }
    }
    
    
    
    public int removeEvents(long startKey, long endKey) {
        
        return 0;
    }
    
    public int removeEvents(long startKey, long endKey, fFilter filter) {
        return 0;
    }
    
    public void addEvent(fBaseEvent event) {
        throw new UnsupportedOperationException("Function not supported");

    }
    
    public void replaceEvent(fBaseEvent event) {
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public boolean isCorrupt() {
        
        return myStore.isCorrupt();
    }
    
    public void setSync(boolean sync) {
         throw new UnsupportedOperationException("Function not supported");
    }
    
    public void setSyncBatchSize(int syncBatch) {
        
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public void setSyncBatchTime(int syncTime) {
       
        throw new UnsupportedOperationException("Function not supported");
    }
    
    public void removeAll() {
        // Clears the index only; no removal call is made on the wrapped store.
        myIndex.clearAll();
        
    }
    
    public fEventIterator getEventIterator() {
        // The iterator is the wrapped store's own, not one derived from the index.
        return myStore.getEventIterator();
    }
    
    public long usedSpace() {
        return myStore.usedSpace();
    }
    

    public void forceEventKeyPersist() throws IOException {
        myStore.forceEventKeyPersist();
    }

    public long getEventTimeStored(long key) throws fException {
            return myStore.getEventTimeStored(key);
    }

    public void close() throws IOException {
        myIndex.close();
        
    }

    @Override
    public float getCacheHitRatio()
    {
        return myStore.getCacheHitRatio();
    }

    @Override
    public long getUsedMemory()
    {
        return myStore.getUsedMemory();
    }

    @Override
    public void add(fEventIndexManager index)
    {
        // Index registrations pass straight through to the wrapped store, as do removals below.
        myStore.add(index);
    }

    @Override
    public void remove(fEventIndexManager index)
    {
        myStore.remove(index);
    }
    
}
