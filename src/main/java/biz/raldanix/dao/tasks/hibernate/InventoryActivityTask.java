/*
 * Posts inventory movements for activities inside DBTransaction units of work. Each unit is an
 * anonymous subclass whose trxOperation works against one Hibernate Session. checkin saves a new
 * Inventory item and the InventoryTrx taken from params, then links the reloaded item to that
 * transaction. checkout walks the activity's TrxHelper entries, copying each one's items, assets
 * and quantities into the shared params map before performCheckout saves its transaction and
 * attaches them through processAssets and processInventory. undoCheckout reloads each listed
 * transaction and passes it to performUndoCheckout, which returns stock and deletes assets; both
 * Activity flows end by updating the Activity.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.Activity;
import biz.raldanix.inventory.Asset;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.InventoryTrx.InventoryLog;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.web.forms.InvVBActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Inventory activity DAO operations dispatched through {@link DAOTaskDispatcher}.
 */
public class InventoryActivityTask extends DAOTaskDispatcher
{

    private static Log logger = LogFactory.getLog(InventoryActivityTask.class);
    /**
     * Entity class handed to every execute call in this class; each task here uses Inventory, the
     * Activity ones included.
     */
    private static final Class ENTITY_CLASS = Inventory.class;
    /**
     * Keys of the params map; checkout itself writes PARAM_INVENTORY_ITEMS, PARAM_ASSETS and
     * PARAM_INVENTORY_ITEMS_QUANTITIES once per helper, so for checkout callers supply
     * PARAM_TRX_HELPERS.
     */
    public static final String PARAM_TRX_HELPERS = "trxHelpers"; // Collection<TrxHelper>
    public static final String PARAM_INVENTORY_ITEMS = "invItems";
    public static final String PARAM_INVENTORY_ITEMS_QUANTITIES = "invItemsQuantities";
    public static final String PARAM_ASSETS = "assets";
    public static final String PARAM_INVENTORY_TRX_LIST = "invTrxs";// Collection<InventoryTrx>
    public static final String PARAM_INVENTORY_TRX = "invTrx";
    /**
     * Task names; their values equal the names of the static methods below.
     */
    public static final String CHECKIN_TASK = "checkin";         // buy / purchase
    public static final String CHECKOUT_TASK = "checkout";       // withdraw
    public static final String UNDO_CHECKOUT_TASK = "undoCheckout"; // put back

    /**
     * Adds a new item to the inventory.
     * 
     * @param obj
     *            -- {@link Inventory} new item.
     * @param params
     *            -- Map contains operation parameters. (Typically, at least has
     *            one parameter indicating logedin user).
     * @return Collection
     * @throws IsManException
     */
    public static Collection checkin( Object obj, final Map params ) throws IsManException
    {
        logger.debug( "TASK checkin(): entering" );
        // Null or any other type falls through to the IsManException at the end of the method.
        if ( obj != null && obj instanceof Inventory )
        {
            return (Collection) new DBTransaction() {
                protected Object trxOperation( Session session ) throws Exception
                {
                    logger.debug( "-->trxOperation checkin():begin" );
                    // The "currentUser" entry stamps both the item and the transaction; the
                    // transaction itself must be in params under PARAM_INVENTORY_TRX.
                    String username = (String) params.get( "currentUser" );
                    // 1st save the object item
                    Inventory item = (Inventory) obj;
                    item.stampBean( username );
                    // save returns the item's key, used below to reload the item once the
                    // transaction is saved.
                    Serializable key = session.save( item );
                    // The Part is loaded by the key of the item's own part, so the transaction
                    // gets the same part as the item.
                    Part part = (Part) session.load( Part.class, item.getPart().getKey() );
                    // get the trx
                    InventoryTrx invTrx = (InventoryTrx) params.get( InventoryActivityTask.PARAM_INVENTORY_TRX );
                    invTrx.setPart( part );
                    invTrx.stampBean( username );
                    Serializable trxKey = session.save( invTrx );
                    // The transaction and the item are re-read by the keys save returned, and the
                    // barcode and item link are set on these session instances before merge writes
                    // them.
                    invTrx = (InventoryTrx) session.load( InventoryTrx.class, trxKey );
                    item = (Inventory) session.load( Inventory.class, key );// reload
                    invTrx.setBarcode( item.getBarcode() );
                    // The whole transaction quantity is recorded against this single item; e.g. a
                    // transaction of 12 units links the new item with quantity 12.
                    invTrx.insert( item, invTrx.getTransactionQty() );
                    session.merge( invTrx ); // saving changes : part, barcode,
                                             // inventory reference list
                    logger.debug( "-->trxOperation checkin(): end" );
                    // The returned list holds only the reloaded item, not the transaction.
                    Collection list = new ArrayList();
                    list.add( item );
                    return list;
                }
                public void initialize( Object key, Object[] args ) throws Exception {}
                // Sets the inherited dbbean field to the incoming item before delegating to
                // DBTransaction.
                public Object execute( Class clazz ) throws IsManException
                {
                    dbbean = (Databean) obj;
                    return super.execute( clazz );
                }
            }.execute( ENTITY_CLASS );
        }
        throw new IsManException( "[inSys]Wrong object parameter.  Object must be of type Inventory" );

    }

    /**
     * Checks out an item or group of items.
     * 
     * @param obj
     *            -- {@link Activity} to be post with its
     *            {@link InvVBActivity.TrxHelper}.
     * @param params
     *            -- Map contains operation parameters. (Typically, at least has
     *            one parameter indicating logedin user).
     * @return Collection
     * @throws IsManException
     */
    public static Collection checkout( Object obj, final Map params ) throws IsManException
    {
        logger.debug( "TASK checkout(): entering" );
        if ( obj != null && obj instanceof Activity )
        {
            return (Collection) new DBTransaction() {
                protected Object trxOperation( Session session ) throws Exception
                {
                    // Each helper holds one transaction plus the inventories, assets and
                    // per-inventory quantities to attach to it.
                    Collection helpers = (Collection) params.get( InventoryActivityTask.PARAM_TRX_HELPERS );
                    InvVBActivity.TrxHelper helper;
                    Iterator i = helpers.iterator();
                    while ( i.hasNext() )
                    {
                        helper = (InvVBActivity.TrxHelper) i.next();
                        // These puts overwrite the same three keys on every pass, so params
                        // describes only the current helper; once put, the keys are present and
                        // performCheckout runs both processAssets and processInventory for each
                        // helper.
                        params.put( InventoryActivityTask.PARAM_INVENTORY_ITEMS, helper.getInventories() );
                        params.put( InventoryActivityTask.PARAM_ASSETS, helper.getAssets() );
                        params.put( InventoryActivityTask.PARAM_INVENTORY_ITEMS_QUANTITIES, helper
                                        .getQuantitiesPerInventory() );
                        performCheckout( helper.getTrx(), session, params );
                    }
                    // finally mark the activity as posted
                    Activity activity = (Activity) obj;
                    activity.setPosted( true );
                    session.update( activity );
                    return null;
                }
                public void initialize( Object key, Object[] args ) throws Exception {}
            }.execute( ENTITY_CLASS );
        }
        throw new IsManException( "[inSys]Wrong object parameter.  Object must be of type Activity" );
    }

    /**
     * Reverses the affect of the {@link Activity}. <br/>
     * <br/>
     * This task should be used only on an {@link Activity} which is the result
     * of one or several {@link InventoryTrx}
     * 
     * @param obj
     *            -- {@link Activity} to be reversed.
     * @param params
     *            -- Map
     * @return Collection
     * @throws IsManException
     */
    public static Collection undoCheckout( Object obj, final Map params ) throws IsManException
    {
        logger.debug( "TASK undoCheckout(): entering" );
        if ( obj != null && obj instanceof Activity )
        {
            return (Collection) new DBTransaction() {
                protected Object trxOperation( Session session ) throws Exception
                {
                    // 1st / retrieve trxs
                    Collection trxList = (Collection) params.get( PARAM_INVENTORY_TRX_LIST );
                    InventoryTrx trxBean;
                    String currentUser = getUsername( params );
                    Activity activity = (Activity) obj;
                    Iterator i = trxList.iterator();
                    while ( i.hasNext() )
                    {
                        trxBean = (InventoryTrx) i.next();
                        // iterate and undo : put back to stock
                        trxBean = (InventoryTrx) session.load( InventoryTrx.class, trxBean.getKey() );
                        performUndoCheckout( trxBean, session, params );
                        // One audit-trail entry is added per reversed transaction, naming its
                        // part.
                        activity.insertAuditTrail( currentUser, "audittrail.inventory.activity.undoCheckout",
                                        trxBean.getPart().toString() );
                    }
                    // The activity's posted flag is left as it is; only its stamp and audit trail
                    // change.
                    activity.stampBean( currentUser );
                    session.update( activity );
                    return null;
                }
                public void initialize( Object key, Object[] args ) throws Exception {}
            }.execute( ENTITY_CLASS );
        }
        throw new IsManException( "[inSys]Wrong object parameter.  Object must be of type Activity" );
    }

    /**
     * Reverses one checkout transaction on entities attached to the given session; it calls no
     * save or update on the items or the transaction, so those changes depend on that session
     * writing them back. Callers load the transaction into the session first, as undoCheckout here
     * and InventoryTrxTask do.
     */
    public static void performUndoCheckout( InventoryTrx bean, Session session, Map<String, Object> params )
                    throws IsManException
    {
        String currentUser = getUsername( params );
        InventoryLog invLog;
        // *********************************************//
        // put back referenced inventory item to stock
        Iterator i = bean.getInventoryRef().iterator();
        while ( i.hasNext() )
        {
            invLog = (InventoryLog) i.next();
            Inventory inv = invLog.getInventory(); // items are already persistent
            // processInventory deactivates items that a checkout left empty, so they are
            // reactivated before stock is put back into them.
            if ( !inv.isActive() )
            {
                inv.setActive( true );
            }
            // reverseTakeOut uses the logged quantity before it is zeroed below; e.g. a log of 3
            // returns 3 to the item, then the log reads 0, so a later pass over the same log
            // passes 0.
            inv.reverseTakeOut( invLog.getQty() );
            inv.stampBean( currentUser );
            invLog.setQty( 0 ); // the log entry is kept with a zero quantity
        }
        // *********************************************//
        // delete referenced asset items
        Collection assetsCollection = bean.getAssetsRef();
        if ( assetsCollection != null && !assetsCollection.isEmpty() )
        {
            i = bean.getAssetsRef().iterator();
            Asset asset;
            while ( i.hasNext() )
            {
                asset = (Asset) i.next();
                // An asset whose amortization has begun stops the whole undo with IsManException,
                // even if earlier assets in the list were already deleted in this session.
                if ( asset.isAmortizationStarted() )
                {
                    throw new IsManException( "[inSys]A amortized asset can not be return to inventory" );
                }
                session.delete( asset ); // assets are already persistent
            }
            // The asset reference list is cleared once its assets are deleted.
            bean.setAssetsRef( null );
        }
        // The part's stock grows by the transaction quantity, not by the sum of the logs; e.g. a
        // transaction of 5 adds 5.
        bean.getPart().getStock().increment( bean.getTransactionQty() );
        bean.setTransactionCode( InventoryTrx.TRX_CODE_RETURN );
        // The note comes from the "rezon" entry of params.
        bean.appendNote( (String) params.get( "rezon" ) );
        bean.getValue().reset(); // reset the cached item cost/value
        bean.stampBean( currentUser );
    }

    /**
     * Saves one transaction. When params name assets or inventory items, it attaches them to a
     * reloaded copy of that transaction and merges the result; without either key the transaction
     * is only stamped and saved.
     */
    @SuppressWarnings("unchecked")
    private static void performCheckout( Object bean, Session session, Map map ) throws IsManException
    {
        logger.debug( "-->performCheckout(): begin" );
        // The "currentUser" entry stamps the transaction, the assets and the items alike.
        String currentUser = (String) map.get( "currentUser" );
        InventoryTrx trx = (InventoryTrx) bean;
        trx.stampBean( currentUser );
        Serializable trxKey = session.save( trx );
        if ( map.containsKey( PARAM_ASSETS ) || map.containsKey( PARAM_INVENTORY_ITEMS ) )
        {
            // Part and transaction are loaded by key so the processors attach assets and items to
            // session instances; the part comes from the transaction's own part key.
            Part part = (Part) session.load( Part.class, trx.getPart().getKey() );
            trx = (InventoryTrx) session.load( InventoryTrx.class, trxKey );
            if ( map.containsKey( PARAM_ASSETS ) )
            {
                processAssets( trx, (List) map.get( PARAM_ASSETS ), part, currentUser, session );
            }
            if ( map.containsKey( PARAM_INVENTORY_ITEMS ) )
            {
                processInventory( trx, (List) map.get( PARAM_INVENTORY_ITEMS ), part, currentUser, session, map );
                // computeValue runs only when items were given, after processInventory has
                // inserted them.
                trx.computeValue();
            }
            session.merge( trx ); // saving changes : asset and inventory
                                  // reference lists
        }
        logger.debug( "-->performCheckout(): end" );
    }
    /**
     * Stamps each asset and gives it the part. A persistent asset is merged; a new one is saved,
     * reloaded, tagged and merged again. Each asset is then inserted into the transaction. A null
     * list throws IsManException, and an empty list does nothing.
     */
    private static void processAssets( InventoryTrx trx, List assets, Part part, String currentUser, Session session )
                    throws IsManException
    {
        logger.debug( "processAssets(): begin..." );
        if ( assets == null )
        {
            throw new IsManException( "processAssets(): empty collection" );
        }
        Iterator i = assets.iterator();
        Asset asset;
        while ( i.hasNext() )
        {
            asset = (Asset) i.next();
            asset.stampBean( currentUser );
            asset.setPart( part );
            if ( asset.isPersistent() )
            {
                logger.debug( "processAssets(): updating an existing asset" );
                session.merge( asset );
            }
            else
            {
                logger.debug( "processAssets(): updating an existing asset" );
                // The tag is assigned on the reloaded instance, after save has given the asset its
                // key.
                Serializable aKey = session.save( asset );
                // get back the saved / persistent / asset
                asset = (Asset) session.load( Asset.class, aKey );
                // Assign a tag
                asset.assignAssetTag();
                // and save again...
                session.merge( asset );
            }
            trx.insert( asset );
        }
        logger.debug( "processAssets(): end." );
    }

    /**
     * Stamps each inventory item, merges it and inserts it into the transaction with its quantity;
     * a null list throws IsManException.
     */
    @SuppressWarnings("unchecked")
    private static void processInventory( InventoryTrx trx, List invItems, Part part, String currentUser,
                    Session session, Map map ) throws IsManException
    {
        logger.debug( "processInventory(): begin..." );
        if ( invItems == null )
        {
            throw new IsManException( "processInventory(): empty collection" );
        }
        Map itemQuantities = null;
        float qty = 1;
        Iterator i = invItems.iterator();
        Inventory inventory;
        while ( i.hasNext() )
        {
            inventory = (Inventory) i.next();
            inventory.stampBean( currentUser );
            // An empty item is deactivated and keeps its part; any other item gets the
            // transaction's part.
            if ( inventory.isEmpty() )
            {
                inventory.setActive( false );
            }
            else
            {
                inventory.setPart( part );
            }
            session.merge( inventory );
            // Without the quantities map every item counts as 1. With it, the map must hold a
            // Float under each item's key, since a missing entry unboxes null and throws
            // NullPointerException; e.g. a map of {7: 2.5} inserts the item with key 7 at 2.5.
            qty = 1; // reset
            if ( map.containsKey( PARAM_INVENTORY_ITEMS_QUANTITIES ) )
            {
                itemQuantities = (Map) map.get( PARAM_INVENTORY_ITEMS_QUANTITIES );
                qty = (Float) itemQuantities.get( inventory.getKey() );
            }
            // *** add them / put them together
            trx.insert( inventory, qty );
        }
        logger.debug( "processInventory(): end." );
    }

}
