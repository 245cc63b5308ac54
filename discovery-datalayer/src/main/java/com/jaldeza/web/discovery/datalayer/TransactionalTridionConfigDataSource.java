package com.jaldeza.web.discovery.datalayer;

import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.processor.datasource.TransactionalDataSource;
import com.tridion.broker.StorageException;
import com.tridion.storage.management.TransactionManager;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is a transactional DataSource to be used in the Tridion Config environment: this allows:
 * <ul>
 *     <li>rolling back a Storage Manager transaction when the OData transaction is rolled back</li>
 *     <li>committing a Storage Manager transaction when the OData transaction is committed</li>
 * </ul>
 */
@Component
@Scope("prototype")
public class TransactionalTridionConfigDataSource extends TridionConfigDataSource implements TransactionalDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionalTridionConfigDataSource.class);

    private final String transactionId;

    @Autowired
    private TransactionManager transactionManager;

    public TransactionalTridionConfigDataSource() {
        super();
        // Each instance gets its own random id. With prototype scope, every bean the container
        // hands out tracks a separate Storage Manager transaction.
        this.transactionId = UUID.randomUUID().toString();
    }

    @Override
    public void initialize() throws ODataException {
        initializeJPADAO();
    }

    @Override
    public boolean commit() {
        try {
            // A StorageException is reported only by returning false and logging; it is never
            // rethrown to the caller.
            transactionManager.commitTransaction(getTransactionId());
            return true;
        } catch (StorageException e) {
            LOG.error("Unable to commit storage transaction with id: {}", getTransactionId());
            return false;
        }
    }

    @Override
    public void rollback() {
        // Any exception during rollback is caught and logged, so callers cannot tell a failed
        // rollback from a successful one.
        try {
            LOG.debug("Rolling back Transaction : {}", transactionId);
            transactionManager.rollbackTransaction(transactionId);
        } catch (Exception e) {
            LOG.error("Could not rollback transaction: {}", transactionId);
        }
    }

    @Override
    public boolean isActive() {
        // Active only while the Storage Manager still lists this instance's id among its active
        // transactions.
        return transactionManager.getActiveTransactions().containsKey(getTransactionId());
    }

    /**
     * @return A randomly generated Tridion Storage transaction ID.
     */
    @Override
    protected String getTransactionId() {
        return transactionId;
    }

    /**
     * @return False - commits are left to the transaction management of this data source, as it
     * controls the Storage Manager Transaction lifecycle.
     */
    @Override
    protected boolean shouldCommit() {
        return false;
    }
}
