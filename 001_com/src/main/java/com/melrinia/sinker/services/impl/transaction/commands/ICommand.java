/*
 * Contract for transaction commands; previous lets a command resolve "$n.key" references to
 * earlier responses.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;

import java.util.List;

/**
 * Команда транзакции; previous - ответы выполненных ранее команд.
 */
public interface ICommand {
    CommandResponse execute(CommandRequest request, List<CommandResponse> previous) throws Exception;
}
