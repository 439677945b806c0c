/*
 * Checks that session-related managers keep their state in storage: each test writes through a
 * manager, then drops the cached instance with forget so that the next getInstance() must restore
 * what was saved. AccountManager must restore the account, token, locale and city, and after
 * logout lose the token but keep the city. CategoryManager must not repeat featured categories
 * when it is given the same list twice. SearchHistoryManager must keep classified and user
 * searches separate and drop repeats that differ only in case.
 */
package com.ralmevan.geclassifiedkit.session;

import static co.ralmevan.assistant.AppProcess.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import co.ralmevan.assistant.AppProcess;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionPersistenceTest {

    @Before
    public void setUp() throws Exception {
        // Runs first so that no earlier test's process state remains; CategoryManager is not
        // dropped here, so its instance is shared with later tests.
        AppProcess.forgetProcessState();
        AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication(), "assistant", "3.0.0", false);
        forget(AccountManager.class);
        forget(SearchHistoryManager.class);
    }

    @Test
    public void accountTokenAndCitySurviveANewInstanceUntilLogout() throws Exception {
        Account account = new Gson().fromJson("{\"id\":7,\"username\":\"amy\","
                + "\"settings\":{\"locale\":\"en\",\"city\":{\"id\":3,\"name\":\"Ipoh\"}}}", Account.class);
        AccountManager.getInstance().login(account, "tok123");

        // Dropping the instance makes getInstance() build a new one, so the values below must come
        // from storage and not from memory.
        forget(AccountManager.class);
        AccountManager restored = AccountManager.getInstance();
        assertTrue(restored.isLoggedIn());
        assertEquals(7, restored.getUserId());
        assertEquals("amy", restored.getUsername());
        assertEquals("tok123", restored.getAuthToken());
        assertEquals("en", restored.getLocale());
        assertEquals("Ipoh", restored.getCity().getName());

        restored.logout();
        forget(AccountManager.class);
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals(null, AccountManager.getInstance().getAuthToken());
        // Logout clears the session, but the chosen city, id 3, must still be restored afterwards.
        assertEquals(3, AccountManager.getInstance().getCity().getId());
    }

    @Test
    public void signingOutDropsTheAuthTokenAtOnce() throws Exception {
        Account account = new Gson().fromJson("{\"id\":7,\"username\":\"amy\","
                + "\"settings\":{\"locale\":\"en\",\"city\":{\"id\":3,\"name\":\"Ipoh\"}}}", Account.class);
        AccountManager.getInstance().login(account, "tok123");
        // This checks the same instance with no reload: the token must be gone as soon as logout
        // returns.
        AccountManager.getInstance().logout();
        assertEquals(null, AccountManager.getInstance().getAuthToken());
    }

    @Test
    public void refreshedCategoriesListEachFeaturedCategoryOnce() {
        List<Category> categories = Arrays.asList(new Gson().fromJson(
                "[{\"id\":1,\"name\":\"Phones\",\"featured\":true},{\"id\":2,\"name\":\"Books\"}]", Category[].class));
        CategoryManager.getInstance().setCategories(categories);
        // Setting the same list twice must not add the featured category twice: one featured entry
        // out of two categories.
        CategoryManager.getInstance().setCategories(categories);
        assertEquals(1, CategoryManager.getInstance().getFeaturedCategories().size());
    }

    @Test
    public void searchHistoriesSurviveANewInstanceWithoutCaseDuplicates() throws Exception {
        SearchHistoryManager history = SearchHistoryManager.getInstance();
        history.addClassifiedSearch("bike");
        history.addClassifiedSearch("Sofa");
        // "BIKE" matches "bike" when case is ignored, so it adds no entry; the list keeps the
        // spelling "bike" and comes out as Sofa, bike.
        history.addClassifiedSearch("BIKE");
        history.addUserSearch("amy");
        assertEquals(Arrays.asList("Sofa", "bike"), history.getClassifiedHistory());

        forget(SearchHistoryManager.class);
        SearchHistoryManager restored = SearchHistoryManager.getInstance();
        // After the reload the entries are compared as a set, so only their content is checked
        // here and not their order.
        assertEquals(new HashSet<>(Arrays.asList("bike", "Sofa")), new HashSet<>(restored.getClassifiedHistory()));
        assertEquals(Arrays.asList("amy"), restored.getUserHistory());

        // Clearing classified searches must leave the user searches untouched, even after another
        // reload.
        restored.clearClassifiedHistory();
        forget(SearchHistoryManager.class);
        assertTrue(SearchHistoryManager.getInstance().getClassifiedHistory().isEmpty());
        assertEquals(Arrays.asList("amy"), SearchHistoryManager.getInstance().getUserHistory());
    }
}
