package com.company.product.services.multitenancy.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaxxer.hikari.HikariDataSource;

import org.junit.jupiter.api.Test;

class PgServerPoolBudgetTest {

    @Test
    void reserveIsATenthOfMaxConnectionsWithinItsBounds() {
        assertEquals(10, PgServerPoolBudget.reserveFor(50));
        assertEquals(30, PgServerPoolBudget.reserveFor(300));
        assertEquals(50, PgServerPoolBudget.reserveFor(1000));
    }

    @Test
    void sharesTheBudgetAmongReservedPoolsWithAViableMinimum() {
        PgServerPoolBudget budget = new PgServerPoolBudget("pg:5432", 200);
        assertEquals(180, budget.reserveShare("t1"));
        assertEquals(90, budget.reserveShare("t2"));
        assertEquals(60, budget.reserveShare("t3"));
        budget.releaseReservation("t3");
        assertEquals(60, budget.reserveShare("t4"));

        PgServerPoolBudget small = new PgServerPoolBudget("small", 40);
        small.reserveShare("t1");
        small.reserveShare("t2");
        assertEquals(PgServerPoolBudget.MIN_VIABLE_POOL_SIZE, small.reserveShare("t3"));
    }

    @Test
    void attachedPoolsAreResizedAsPoolsComeAndGo() {
        PgServerPoolBudget budget = new PgServerPoolBudget("pg:5432", 200);
        HikariDataSource pool = new HikariDataSource();
        pool.setMaximumPoolSize(budget.reserveShare("t1"));
        WebReservedDataSource view = new WebReservedDataSource(pool);
        budget.attach("t1", pool, view);

        budget.reserveShare("t2");
        assertEquals(90, pool.getMaximumPoolSize());
        assertEquals(20, pool.getMinimumIdle());
        assertEquals(90 - PgServerPoolBudget.CONNECTION_RESERVE_FLOOR, view.getJobSideLimit());

        budget.releaseReservation("t1");
        budget.release("t2");
        assertEquals(180, pool.getMaximumPoolSize());
        assertEquals(180 - PgServerPoolBudget.CONNECTION_RESERVE_FLOOR, view.getJobSideLimit());
    }
}
