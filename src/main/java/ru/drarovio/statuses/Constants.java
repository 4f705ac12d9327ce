/*
 * Holds the fixed table of category slugs. MainActivity turns each slug into a drawer row, a page
 * address and an icon name, and searches the table to restore a bookmark.
 */
package ru.drarovio.statuses;

/**
 * The position in Features is the category id. Index i becomes StatusItem id i and pairs with
 * entry i of the widget_category_statuses title array. Reordering, inserting or removing a slug
 * therefore shifts every id, every bookmark lookup and the tests' numbers: 62 rows, id 2 with icon
 * "sad_statuses", and id 40 whose page gets the added status.
 */
public class Constants {

    /**
     * Slugs of the site's status lists (http://statuses.su/<slug>/); a list's icon is its slug
     * with "-" made "_". The first 61 are the categories that statuses can be added to, in the
     * order of AddStatusActivity; the last is the list of the newest statuses of all categories.
     */
    public static final String[] Features = {
        "status_about_love_sex", "prikolnye-smeshnye-statusy", "sad-statuses", "evil_statuses",
        "statusi-s-perchinkoy", "statuses-about-child", "status-of-women", "status-of-men",
        "statuses-of-bitch", "status_typing", "new-statuses", "status_about_studies",
        "statuses-for-happiness", "statuses-with-sense", "status_birthday", "statuses-for-icq",
        "statuses-for-magent", "mobile_status", "status_write", "status_kpk", "status-in-english",
        "status-of-marriage", "status_road_for_icq", "status_music", "about_work_status",
        "status_in_the_toilet", "snack_status", "think_status", "statuses-about-sport",
        "status_mail", "stauses_questions", "status_at_phone", "status_bath_bathing",
        "status_shopping", "doze_status", "status_about_rest_vacation", "status_game",
        "status_food_em", "status_sick", "status_search", "status_tired", "status_sleep",
        "affairs_status", "status_for_movies", "status_drink_coffe_tea", "status_beer",
        "status_tv", "status_for_classmates", "status_vkontakte", "statuses-for-facebook",
        "statuses-for-twitter", "status_new_year", "statusy-na-14-fevralya", "status-23-february",
        "statusy-na-8-marta", "statuses-april-1", "status-on-may-9", "status_winter",
        "statuses-spring", "statuses-summer", "statuses-fall", "lastnews"
    };
}
