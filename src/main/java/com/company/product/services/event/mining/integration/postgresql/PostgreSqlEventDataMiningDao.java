package com.company.product.services.event.mining.integration.postgresql;

import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;

import org.springframework.stereotype.Repository;

/**
 * PostgreSQL variant: the queries of the default reader (HQL, and native SQL with LIMIT and OFFSET) run there as they are.
 */
@Repository
public class PostgreSqlEventDataMiningDao extends DefaultEventDataMiningDao {
}
