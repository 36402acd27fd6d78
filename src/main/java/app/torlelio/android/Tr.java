/*
 * Translates user-facing strings from Persian into English, Russian or Arabic according to one
 * process-wide language code, and adapts digits and text direction to match. The Persian text
 * itself is the lookup key in a table filled once when the class loads. t finds that row and picks
 * a column by language, falling back to the Persian text when the language is Persian or
 * unrecognised or the string has no row. load fills the language from storage only while none is
 * set, so a value passed to set wins over a later load. f translates a format pattern before
 * filling it in.
 */
package app.torlelio.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All state is static, and the private constructor keeps the class from being instantiated.
 */
final class Tr {
    private Tr() { }

    /**
     * Being volatile, a value written by set or load on one thread is seen by readers on other
     * threads. Null means no language has been chosen yet, and lang() then reports "fa".
     */
    private static volatile String lang;

    // Keyed by the Persian text; values are the English, Russian and Arabic texts.
    private static final Map<String, String[]> entries = new HashMap<>();

    /**
     * Column order is English, Russian, Arabic, which matches indices 0, 1 and 2 in t. A repeated
     * Persian key replaces the earlier row.
     */
    private static void addEntry(String fa, String en, String ru, String ar) {
        entries.put(fa, new String[]{en, ru, ar});
    }

    static {
        // A key must equal, character for character, the text later passed to t or f, or the
        // lookup misses and the Persian text is shown. Each translation must keep the key's %s
        // placeholders, because f passes the same arguments to whichever column is chosen. For
        // example, the status line here takes two arguments in all four languages.
        addEntry("وضعیت اتصال", "Connection status", "Состояние подключения", "حالة الاتصال");
        addEntry("پینگ، سرعت و دکمهٔ قطع، تا وقتی وصل هستید", "Ping, speed and a disconnect button while you are connected", "Пинг, скорость и кнопка отключения, пока вы подключены", "البينغ والسرعة وزر القطع طوال مدة الاتصال");
        addEntry("هشدارها", "Alerts", "Оповещения", "التنبيهات");
        addEntry("قطع شدن اتصال و نزدیک شدن پایان اشتراک", "Connection drops and the subscription nearing its end", "Обрывы соединения и скорое окончание подписки", "انقطاع الاتصال واقتراب انتهاء الاشتراك");
        addEntry("قطع اتصال", "Disconnect", "Отключить", "قطع الاتصال");
        addEntry("متصل", "Connected", "Подключено", "متصل");
        addEntry("در حال اتصال…", "Connecting…", "Подключение…", "جارٍ الاتصال…");
        addEntry("قطع", "Off", "Отключено", "غير متصل");
        addEntry("اشتراک Ping Plus رو به پایان است", "Your Ping Plus subscription is ending", "Подписка Ping Plus заканчивается", "اشتراك Ping Plus على وشك الانتهاء");
        addEntry("کمتر از یک روز از اشتراک شما مانده است. برای قطع نشدن، از داخل اپ تمدید کنید.", "Less than a day of your subscription is left. Renew in the app to stay connected.", "До конца подписки меньше дня. Продлите её в приложении, чтобы не отключиться.", "بقي أقل من يوم في اشتراكك. جدّده من داخل التطبيق كي لا ينقطع.");
        addEntry("%s روز از اشتراک شما مانده است. برای قطع نشدن، از داخل اپ تمدید کنید.", "%s days of your subscription are left. Renew in the app to stay connected.", "До конца подписки осталось дней: %s. Продлите её в приложении, чтобы не отключиться.", "بقي %s يوم في اشتراكك. جدّده من داخل التطبيق كي لا ينقطع.");
        addEntry("رسید پرداخت", "Payment receipt", "Чек об оплате", "إيصال الدفع");
        addEntry("اشتراک‌گذاری", "Share", "Поделиться", "مشاركة");
        addEntry("این نوع لینک پشتیبانی نمی‌شود: %s", "This kind of link isn\u2019t supported: %s", "Такой тип ссылки не поддерживается: %s", "هذا النوع من الروابط غير مدعوم: %s");
        addEntry("فقط VLESS با Reality پشتیبانی می‌شود", "Only VLESS with Reality is supported", "Поддерживается только VLESS с Reality", "يُدعم VLESS مع Reality فقط");
        addEntry("برای اتصال، وارد حساب شوید", "Sign in to connect", "Войдите, чтобы подключиться", "سجّل الدخول للاتصال");
        addEntry("اینترنت از هیچ روشی رد نشد؛ شبکه را عوض کنید یا کمی بعد دوباره امتحان کنید", "The internet didn\u2019t get through with any method; change network or try again a little later", "Ни один способ не пропустил трафик; смените сеть или попробуйте чуть позже", "لم يمر الإنترنت بأي طريقة؛ غيّر الشبكة أو حاول بعد قليل");
        addEntry("روش %s روی شبکهٔ شما کار نمی‌کند؛ «خودکار» یا روش دیگری را انتخاب کنید", "The %s method doesn\u2019t work on your network; choose \u201cAuto\u201d or another method", "Способ %s не работает в вашей сети; выберите «Авто» или другой способ", "طريقة %s لا تعمل على شبكتك؛ اختر «تلقائي» أو طريقة أخرى");
        addEntry("در حال پیدا کردن مسیر دیگر…", "Finding another path…", "Ищем другой путь…", "جارٍ إيجاد مسار آخر…");
        addEntry("اینترنت بیرون از VPN باز نمی‌شود", "Nothing goes out without the VPN meanwhile", "Трафик в обход VPN не пропускается", "لا يخرج الإنترنت خارج VPN");
        addEntry("اتصال قطع شد و اینترنت از هیچ روشی رد نشد", "The connection dropped and no method got through", "Соединение прервалось, и ни один способ не сработал", "انقطع الاتصال ولم يمر الإنترنت بأي طريقة");
        addEntry("اتصال Ping Plus قطع شد", "Ping Plus disconnected", "Ping Plus отключился", "انقطع اتصال Ping Plus");
        addEntry("Ping Plus وصل نشد", "Ping Plus couldn\u2019t connect", "Ping Plus не смог подключиться", "تعذّر اتصال Ping Plus");
        addEntry("متصل · %s · %s", "Connected · %s · %s", "Подключено · %s · %s", "متصل · %s · %s");
        addEntry("پینگ در حال اندازه‌گیری…", "Measuring ping…", "Измеряем пинг…", "جارٍ قياس البينغ…");
        addEntry("پینگ", "Ping", "Пинг", "البينغ");
        addEntry("اجازهٔ VPN داده نشده است", "VPN permission wasn\u2019t given", "Разрешение на VPN не получено", "لم يُمنح إذن VPN");
        addEntry("گیم", "Game", "Игровой", "ألعاب");
        addEntry("گیم مخفی", "Hidden game", "Скрытый игровой", "ألعاب خفية");
        addEntry("توربو", "Turbo", "Турбо", "توربو");
        addEntry("استتار", "Stealth", "Маскировка", "تمويه");
        addEntry("نامرئی", "Invisible", "Невидимый", "خفي");
        addEntry("هستهٔ اتصال اجرا نشد", "The connection core didn\u2019t start", "Ядро подключения не запустилось", "لم تعمل نواة الاتصال");
        addEntry("خطای هسته: %s", "Core error: %s", "Ошибка ядра: %s", "خطأ في النواة: %s");
        addEntry("قطع شد", "stopped", "остановлено", "توقف");
        addEntry("لینک اشتراک معتبر نیست", "The subscription link isn\u2019t valid", "Ссылка подписки недействительна", "رابط الاشتراك غير صالح");
        addEntry("سرور اشتراک پاسخ نداد (%s)", "The subscription server didn\u2019t answer (%s)", "Сервер подписки не ответил (%s)", "لم يستجب خادم الاشتراك (%s)");
        addEntry("به سرور اشتراک وصل نشد", "Couldn\u2019t reach the subscription server", "Не удалось связаться с сервером подписки", "تعذّر الوصول إلى خادم الاشتراك");
        addEntry("اشتراک فعال نیست", "Subscription is not active", "Подписка не активна", "الاشتراك غير نشط");
        addEntry("سروری در دسترس نیست", "No server is available", "Нет доступных серверов", "لا يوجد خادم متاح");
        addEntry("این روش روی سرورهای شما نیست؛ «خودکار» را انتخاب کنید", "This method isn\u2019t on your servers; choose \u201cAuto\u201d", "Этого способа нет на ваших серверах; выберите «Авто»", "هذه الطريقة غير موجودة على خوادمك؛ اختر «تلقائي»");
        addEntry("اشتراک فعالی ندارید؛ برای شروع، اشتراک بخرید", "You have no active subscription; buy one to start", "Нет активной подписки; купите подписку, чтобы начать", "ليس لديك اشتراك نشط؛ اشترِ اشتراكًا للبدء");
        addEntry("اشتراک شما تمام شده؛ برای تمدید وارد حساب شوید", "Your subscription has ended; sign in to renew", "Подписка закончилась; войдите, чтобы продлить", "انتهى اشتراكك؛ سجّل الدخول للتجديد");
        addEntry("حجم اشتراک تمام شده؛ برای افزایش حجم وارد حساب شوید", "Subscription data is used up; sign in to add more", "Трафик подписки закончился; войдите, чтобы добавить", "انتهى حجم الاشتراك؛ سجّل الدخول للزيادة");
        addEntry("اشتراک غیرفعال است؛ با پشتیبانی تماس بگیرید", "The subscription is inactive; contact support", "Подписка неактивна; обратитесь в поддержку", "الاشتراك غير مفعّل؛ تواصل مع الدعم");
        addEntry("برای شروع، یکی از پلن‌ها را بخرید", "To start, buy one of the plans", "Чтобы начать, купите один из тарифов", "للبدء اشترِ إحدى الباقات");
    }

    /**
     * This does nothing once a language is set, whether by set or by an earlier load. A null
     * context also leaves the language unset. The stored value is read under "o_lang", with "fa"
     * as the default.
     */
    static void load(Context c) {
        if (lang == null && c != null) {
            lang = Opts.p(c).getString("o_lang", "fa");
        }
    }

    /**
     * The new code takes effect on the next lookup and overrides anything load would read. Passing
     * null restores the "fa" default and lets a later load read storage again.
     */
    static void set(String code) {
        lang = code;
    }

    static String lang() {
        return lang == null ? "fa" : lang;
    }

    static String t(String s) {
        String l = lang();
        // Persian is the source language, so the text is returned untouched without a lookup. A
        // null input also returns null.
        if ("fa".equals(l) || s == null) {
            return s;
        }
        // Example: with lang "ru", t("قطع اتصال") finds its row and returns "Отключить". With lang
        // "de", the row is found but no branch matches, so the Persian text is returned.
        String[] e = entries.get(s);
        if (e == null) return s;
        if ("en".equals(l)) {
            return e[0];
        }
        if ("ru".equals(l)) {
            return e[1];
        }
        if ("ar".equals(l)) {
            return e[2];
        }
        return s;
    }

    static String f(String format, Object... args) {
        // The pattern is translated first, then filled in. Locale.ROOT keeps argument formatting
        // independent of the device locale, and digits are localised separately by num. For
        // example, with "en", f("خطای هسته: %s", "x") gives "Core error: x". If there are fewer
        // arguments than placeholders, String.format throws.
        return String.format(Locale.ROOT, t(format), args);
    }

    // Replaces ASCII digits with Persian or Arabic-Indic digits for those languages.
    static String num(Object x) {
        // Only Persian and Arabic have their own digit sets. The base character chosen here is the
        // zero of that script, and the other digits follow it consecutively.
        String l = lang();
        String s = String.valueOf(x);
        char zero;
        if ("fa".equals(l)) {
            zero = '۰';
        } else if ("ar".equals(l)) {
            zero = '٠';
        } else {
            // English, Russian and unknown codes keep ASCII digits. String.valueOf turns a null
            // argument into "null".
            return s;
        }

        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Only ASCII 0 to 9 are shifted; signs, decimal points and separators pass through
            // unchanged. Example for Persian: '7' becomes zero plus 7, which is '۷', so "12.5"
            // becomes "۱۲.۵".
            if (ch >= '0' && ch <= '9') {
                sb.append((char) (zero + (ch - '0')));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Only "en" and "ru" give true. Persian, Arabic, the unset default and any other code give
     * false, meaning right-to-left layout.
     */
    static boolean ltr() {
        String l = lang();
        return "en".equals(l) || "ru".equals(l);
    }
}
