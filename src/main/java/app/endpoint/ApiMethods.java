/*
 * Declares one shared static set of twenty dot-separated method names, grouped by prefixes such as
 * auth, user, novel and ad.
 */
package app.endpoint;

import java.util.Set;

import collections.SetUtils;

public abstract class ApiMethods {
    /**
     * Lookups are by exact string; a name not listed here, such as client.report, is not in the
     * set.
     */
    public static final Set<String> allowedMethods = SetUtils.of(new String[]{
    "auth.logout",
    "user.profile",
    "novel.search",
    "novel.parse",
    "novel.mark.parse",
    "novel.article.get",
    "novel.article.next",
    "user.bookshelf.check",
    "user.bookshelf.list",
    "user.bookshelf.save",
    "user.bookshelf.remove",
    "user.reading.list",
    "user.reading.save",
    "user.feedback.list",
    "user.feedback.create",
    "user.feedback.reply",
    "user.feedback.close",
    "ad.reward.start",
    "ad.reward.status",
    "ad.reward.progress"
});

}
