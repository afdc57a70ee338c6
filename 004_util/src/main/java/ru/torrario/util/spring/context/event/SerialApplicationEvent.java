package ru.torrario.util.spring.context.event;

/**
 * {@linkplain SerialApplicationEvent} сигнализирует инфраструктуре события о том, что его следует обработать
 * последовательно, без порождения нового потока. В этом случае событие обрабатывается в вызывающем потоке,
 * и выполнение дальнейшей части кода продолжается только после его обработки.
 * Используется совместно с {@linkplain AdvancedApplicationEventMulticaster}
 */

public interface SerialApplicationEvent {
}
