// Stand-in for NeoForge's DeferredRegister (host, not rebuilt): collects suppliers; the stand-in loader creates the entries.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final List<Attached> ATTACHED = new ArrayList<>();

    private record Attached(DeferredRegister<?> register, IEventBus bus) {
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean created;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (created) {
            throw new IllegalStateException("Cannot register " + name + " after the entries were created");
        }
        DeferredHolder<T, I> holder = createHolder(ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name)));
        // DeferredHolder does not override equals in this stub, so each call adds a new key and a
        // name registered twice is not caught here, unlike NeoForge, which throws on a duplicate
        // registration.
        entries.put(holder, supplier);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<T> key) {
        return new DeferredHolder<>(key);
    }

    /** Attaches this register to the mod bus; the loader creates its entries after the mod's constructor. */
    public void register(IEventBus bus) {
        synchronized (ATTACHED) {
            for (Attached a : ATTACHED) {
                if (a.register == this) {
                    throw new IllegalStateException("DeferredRegister for " + registryKey.location() + " attached twice");
                }
            }
            ATTACHED.add(new Attached(this, bus));
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    /**
     * Loader: creates the entries of every register attached to the bus (blocks first, then items,
     * then the rest in attach order), puts them into BuiltInRegistries and binds the holders.
     * Returns those registers.
     */
    public static List<DeferredRegister<?>> createEntries(IEventBus bus) {
        List<DeferredRegister<?>> regs = new ArrayList<>();
        synchronized (ATTACHED) {
            for (Attached a : ATTACHED) {
                if (a.bus == bus && !a.register.created) {
                    regs.add(a.register);
                }
            }
        }
        regs.sort((a, b) -> Integer.compare(order(a), order(b)));
        for (DeferredRegister<?> reg : regs) {
            reg.createOwn();
        }
        return regs;
    }

    private static int order(DeferredRegister<?> reg) {
        return Registries.BLOCK.equals(reg.registryKey) ? 0 : Registries.ITEM.equals(reg.registryKey) ? 1 : 2;
    }

    @SuppressWarnings("unchecked")
    private void createOwn() {
        created = true;
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            ((DeferredHolder<T, T>) e.getKey()).bind(value);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.register(name, supplier);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<Item> key) {
            return new DeferredItem<>(key);
        }

        /** A plain BlockItem for the block, under the block's name. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block, Item.Properties properties) {
            return register(block.getId().getPath(), () -> new BlockItem(block.get(), properties));
        }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.register(name, supplier);
        }

        @Override
        protected <B extends Block> DeferredHolder<Block, B> createHolder(ResourceKey<Block> key) {
            return new DeferredBlock<>(key);
        }
    }
}
