/*
 * Checks ExtensionLoader, which reads extension entries from the factories file and answers
 * queries either by interface or by a service name. A query takes a condition map such as channel
 * and ent plus a boolean that switches between strict and loose matching. Each answer is a list of
 * entry maps holding the bean under beanObject. Bean classes that are already in the Spring
 * context are returned as those same instances.
 */
package com.dorritor.core.util;

import com.product.util.MapAs;
import com.dorritor.core.CoreTest;
import com.dorritor.core.example.ExampleGoodsHandler;
import com.dorritor.core.service.BaseCompomentHandler;
import com.dorritor.core.service.ServiceQuery;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Extensions listed in src/test/resources/META-INF/spi/servicekeeper.factories
 */
@CoreTest
@ExtendWith(OutputCaptureExtension.class)
class ExtensionLoaderTest {

    /**
     * Pay and its three implementations are the classes the factories file lists; being nested,
     * they appear there by binary names such as ExtensionLoaderTest$CardPay.
     */
    public interface Pay {
    }

    public static class CardPay implements Pay {
    }

    public static class CashPay implements Pay {
    }

    public static class DefaultPay implements Pay {
    }

    @Autowired
    private ExtensionLoader loader;

    @Autowired
    private ApplicationContext context;

    /**
     * Maps each entry to its bean's simple class name, so assertions check which classes matched
     * and in what order.
     */
    private static List<String> beans(List<Map<String, Object>> entries) {
        return entries.stream().map(entry -> entry.get("beanObject").getClass().getSimpleName()).toList();
    }

    @Test
    void withInterfaceMatchesIdentifyKeysStarsAndFallsBackToTheDefault() {
        ServiceQuery pays = loader.with(Pay.class);
        // The extra ent key still lets CardPay match in an interface lookup, and an unlisted
        // channel such as wx falls back to DefaultPay.
        assertThat(beans(pays.query(MapAs.of("channel", "card", "ent", "7"), false))).containsExactly("CardPay");
        assertThat(beans(pays.query(MapAs.of("channel", "cash"), false))).containsExactly("CashPay");
        assertThat(beans(pays.query(MapAs.of("channel", "wx"), false))).containsExactly("DefaultPay");
        // the extensions are Spring beans; a class that already is one is taken from the context
        assertThat((Object) pays.queryFirst(MapAs.of("channel", "card"), false)).isSameAs(context.getBean(CardPay.class));
        // With empty conditions, the BaseCompomentHandler lookup yields the ExampleGoodsHandler
        // bean from the context.
        assertThat((Object) loader.with(BaseCompomentHandler.class).queryFirst(Map.of(), false)).isSameAs(context.getBean(ExampleGoodsHandler.class));
        // with(Class) requires an interface, so a concrete class is rejected.
        assertThatThrownBy(() -> loader.with(CardPay.class)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void withNameMatchesStrictlyOrLoosely() {
        ServiceQuery pays = loader.with("payService");
        assertThat(beans(pays.query(MapAs.of("channel", "cash"), false))).containsExactly("CashPay");
        assertThat(beans(pays.query(MapAs.of("channel", "card", "ent", "7"), false))).containsExactly("CardPay");
        // In strict mode, cash with ent 7 matches nothing, while card with ent 7 matches CardPay.
        assertThat(beans(pays.query(MapAs.of("channel", "cash", "ent", "7"), false))).isEmpty();
        // The loose flag returns CashPay followed by DefaultPay for the same conditions.
        assertThat(beans(pays.query(MapAs.of("channel", "cash", "ent", "7"), true))).containsExactly("CashPay", "DefaultPay");
        assertThat(beans(pays.query(Map.of(), false))).containsExactly("DefaultPay");
        // Unlike the interface lookup above, the name lookup gives no default for wx, so
        // queryFirst returns null.
        assertThat((Object) pays.queryFirst(MapAs.of("channel", "wx"), false)).isNull();
    }

    @Test
    void lineThatCannotLoadIsLoggedAndNoEntryIsNoAnswer(CapturedOutput output) {
        // The entry whose class cannot be loaded is logged and skipped, so even a loose query
        // finds nothing.
        assertThat(loader.with("brokenService").query(Map.of(), true)).isEmpty();
        assertThat(output).contains("Failed to load extension class", "ExtensionLoaderTest$MissingPay");
        // no entry and no default for the interface
        assertThat(loader.with(Runnable.class).query(Map.of(), false)).isEmpty();
        // With nothing registered, queryFirst returns null instead of throwing.
        assertThat((Object) loader.with(Runnable.class).queryFirst(Map.of(), false)).isNull();
    }
}
