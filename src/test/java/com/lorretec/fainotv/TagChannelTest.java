/*
 * Checks TagChannelActivity for one tag. Its fragment's RecyclerView lists channel header rows
 * with program rows beneath them. Clicking a program row stars it and adds an alert, a second
 * click removes both, and a program that has already ended can't be starred.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TagChannelTest extends AppTest {

    @Test
    public void categoryShowsTagProgramsUnderChannelHeadersAndStarsThem() throws Exception {
        launchMain(new Intent());
        TagChannelActivity screen = Robolectric.buildActivity(TagChannelActivity.class,
                new Intent().putExtra("tag", "Фильмы")).setup().get();
        TagChannelFragment fragment = (TagChannelFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = (RecyclerView) fragment.getView();
        // Six rows are expected: three channel headers, each followed by one program, in the order
        // asserted below.
        waitFor(() -> list.getChildCount() == 6);
        StringBuilder rows = new StringBuilder();
        for (TagChannel row : fragment.items)
            rows.append(row.channel ? "[" + row.channel_name + "]" : row.name).append(";");
        assertEquals("[Первый];Фильм \"Брат\";[Россия 1];Ночной сеанс;[Культура];Фильм «Берегись автомобиля»;", rows.toString());

        TagChannel evening = fragment.items.get(1);
        list.getChildAt(1).performClick();
        assertTrue(evening.star);
        assertEquals(evening.unixtime, core.getAlert("1", evening.from_original).unixtime);
        list.getChildAt(1).performClick();
        assertFalse(evening.star);
        assertNull(core.getAlert("1", evening.from_original));

        TagChannel over = fragment.items.get(3);
        // Setting to_cal to second 0 puts the program's end in the past, so the click leaves it
        // unstarred and adds no alert.
        over.to_cal = Util.toCalendar2(0);
        list.getChildAt(3).performClick();
        assertFalse(over.star);
        assertNull(core.getAlert("2", over.from_original));
    }
}
