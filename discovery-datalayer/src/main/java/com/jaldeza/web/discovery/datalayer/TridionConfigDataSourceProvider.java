/*
 * Supplies the data source and query strategies for OData requests on entity types whose Java
 * class carries the ConfigItem annotation. getStrategy rewrites the query tree with a capability
 * rewriter, lets the pre-processors modify it, and builds a JPA query once. It then returns a
 * strategy that runs that query against the injected data source when executed, and passes the
 * rows through the post-processors. The same injected data source serves every request.
 */
package com.jaldeza.web.discovery.datalayer;

import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.parser.TargetType;
import com.jaldeza.odata.api.processor.datasource.DataSource;
import com.jaldeza.odata.api.processor.datasource.DataSourceProvider;
import com.jaldeza.odata.api.processor.datasource.ODataDataSourceException;
import com.jaldeza.odata.api.processor.query.ExpandOperation;
import com.jaldeza.odata.api.processor.query.QueryOperation;
import com.jaldeza.odata.api.processor.query.QueryResult;
import com.jaldeza.odata.api.processor.query.strategy.QueryOperationStrategy;
import com.jaldeza.odata.api.service.ODataRequestContext;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigItem;
import com.jaldeza.web.discovery.jpa.query.CapabilityQueryRewritter;
import com.jaldeza.web.discovery.jpa.query.JPAQuery;
import com.jaldeza.web.discovery.jpa.query.JPAQueryStrategyBuilder;
import com.jaldeza.web.discovery.jpa.query.QueryRewriteContext;
import com.jaldeza.web.discovery.jpa.query.QueryTreeRewriter;
import com.jaldeza.web.discovery.jpa.query.ScalaConversionUtil;
import com.jaldeza.web.discovery.jpa.query.processors.PostProcessingContext;
import com.jaldeza.web.discovery.jpa.query.processors.PreProcessingContext;
import com.jaldeza.web.discovery.jpa.query.processors.QueryPostProcessors;
import com.jaldeza.web.discovery.jpa.query.processors.QueryPreProcessors;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for returning JPA Query Strategies for OData queries on config items.
 */
@Component
public class TridionConfigDataSourceProvider implements DataSourceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TridionConfigDataSourceProvider.class);

    @Autowired
    private TridionConfigDataSource dataSource;

    @Autowired
    private QueryPreProcessors preProcessors;

    @Autowired
    private QueryPostProcessors postProcessors;

    /**
     * This data source provider is suitable for any entity type whose Java type is annotated with {@link ConfigItem}
     */
    @Override
    public boolean isSuitableFor(ODataRequestContext requestContext, String entityType) throws ODataDataSourceException {
        // Suitability depends only on the annotation of the entity type's Java class, so a type
        // without ConfigItem yields false.
        return requestContext.getEntityDataModel().getType(entityType).getJavaType().getAnnotation(ConfigItem.class) != null;
    }

    @Override
    public DataSource getDataSource(ODataRequestContext requestContext) {
        // The request context is ignored, and the same injected instance is returned for every
        // request.
        return dataSource;
    }

    /**
     * Rewrites the QueryTree for JPA, builds the JPA query and wraps its execution and post processing.
     * @return A {@link QueryOperationStrategy} that applies the associated {@link QueryOperation} to
     * the underlying data source.
     */
    @Override
    public QueryOperationStrategy getStrategy(final ODataRequestContext requestContext, final QueryOperation operation,
                                              final TargetType expectedODataEntityType) throws ODataException {
        EntityDataModel entityDataModel = requestContext.getEntityDataModel();

        // Transformations to take place here
        QueryRewriteContext rewriteContext = new QueryRewriteContext(entityDataModel);

        // Optimising QueryTree before applying to JPA.
        QueryTreeRewriter rewritter = new CapabilityQueryRewritter(rewriteContext);

        LOG.debug("Rewriting QueryOperation: {}", operation);
        // The capability rewriter runs first, and its tree goes to the pre-processors together
        // with the original operation. The tree they return is the only input to the JPA query
        // builder.
        final QueryOperation rewrittenQueryOperation = preProcessors.process(new PreProcessingContext(operation,
                entityDataModel, expectedODataEntityType, rewritter.rewriteTree(operation))).modifiedAST();
        LOG.debug("Rewritten QueryOperation: {}", rewrittenQueryOperation);

        // Build the JPA Query to run!
        // No transformation to happen beyond this point!
        final JPAQuery query = new JPAQueryStrategyBuilder(entityDataModel).build(rewrittenQueryOperation);
        LOG.debug("JPA Query: {}", query);

        // The JPA query is built eagerly, so build errors surface from getStrategy. Running it and
        // post-processing wait until execute is called.
        return new QueryOperationStrategy() {
            @Override
            public QueryResult execute() throws ODataException {
                // Null means no expansion is requested. It stays null unless the original
                // operation is itself an ExpandOperation.
                List<String> expandProperties = null;

                // This checks the original operation rather than the rewritten one, so only a
                // top-level expand contributes its property names.
                if (operation instanceof ExpandOperation) {
                    expandProperties = ((ExpandOperation) operation).getExpandPropertiesAsJava();
                }

                // The entity type name comes from the expected OData target type, not from the
                // rewritten operation.
                List<Object> result = dataSource.executeQueryListResult(query, expectedODataEntityType.typeName(),
                        entityDataModel, expandProperties);

                // Post-processors see the original operation, the rewritten operation and the
                // rewrite context, so they can reshape rows produced by the rewritten query. The
                // Java result list is converted to a Scala list for them.
                PostProcessingContext modifiedContext = postProcessors.process(
                        new PostProcessingContext(operation, rewrittenQueryOperation, rewriteContext,
                                ScalaConversionUtil.javaListToScala(result)));

                // The returned result is the post-processed list, not the raw query rows.
                return QueryResult.from(modifiedContext.getResultList());
            }
        };
    }

}
