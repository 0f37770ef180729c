/*
 * Страница Офлайн-Банка: установка ресурсов прошивки, ответы на команды сервера и подключение
 * базы клиента. Сервер заменяет адрес offline://webapp на свой и дописывает вызов
 * startApplication() в конец файла.
 */
var BASE_URL = 'offline://webapp';
var SERVICES_URL = BASE_URL + '/protected/services';

/* Вкладка (Offline-TID) сохраняется на время жизни вкладки, номер запроса (Offline-RID) растет
 * с 1 при каждой загрузке страницы. */
var TAB_ID = sessionStorage.getItem('Offline-TID');
if (!TAB_ID) {
    TAB_ID = String(new Date().getTime()) + String(Math.floor(Math.random() * 1000000));
    sessionStorage.setItem('Offline-TID', TAB_ID);
}
var requestId = 0;

/* Запрос к серверу. body - строка (передается как есть) или объект (передается как JSON).
 * Результат - разобранный JSON ответа; ответ с ошибкой отклоняется с текстом ошибки. */
function sendRequest(method, url, body) {
    return new Promise(function (resolve, reject) {
        var xhr = new XMLHttpRequest();
        xhr.open(method, url, true);
        xhr.setRequestHeader('Offline-TID', TAB_ID);
        xhr.setRequestHeader('Offline-RID', String(++requestId));
        xhr.setRequestHeader('Content-Type', 'application/json; charset=UTF-8');
        xhr.onload = function () {
            var data = null;
            try {
                data = xhr.responseText ? JSON.parse(xhr.responseText) : null;
            } catch (e) {
                data = xhr.responseText;
            }
            if (xhr.status === 200) {
                resolve(data);
            } else {
                reject(new Error(data && data.message ? data.message : 'Ошибка ' + xhr.status));
            }
        };
        xhr.onerror = function () {
            reject(new Error('Сервер приложения недоступен'));
        };
        xhr.send(body === undefined || body === null ? '' : (typeof body === 'string' ? body : JSON.stringify(body)));
    });
}

function callService(path, body) {
    return sendRequest('POST', SERVICES_URL + path, body);
}

/* Локальный запрос к обработчику сервера по ключу uid. */
function doRequest(uid, param, data) {
    return callService('/sinkerTransportBridge/doRequest', {uid: uid, param: param || {}, data: data || null})
        .then(function (response) {
            if (response && response.type === 'error') {
                throw new Error(response.data);
            }
            return response;
        });
}

function setStatus(text) {
    document.getElementById('status').textContent = text;
}

/* Простой диалог страницы (в окне JavaFX системные alert/prompt не показываются).
 * withInput: null - только сообщение, иначе начальное значение поля ввода.
 * Результат - введенная строка, true для сообщения или null при отмене. */
var dialogQueue = Promise.resolve();

function showDialog(text, withInput, isPassword) {
    var result = dialogQueue.then(function () {
        return new Promise(function (resolve) {
            var overlay = document.getElementById('overlay');
            var input = document.getElementById('dialog-input');
            var ok = document.getElementById('dialog-ok');
            var cancel = document.getElementById('dialog-cancel');
            document.getElementById('dialog-text').textContent = text;
            input.type = isPassword ? 'password' : 'text';
            input.value = withInput === null ? '' : withInput;
            input.className = withInput === null ? 'hidden' : '';
            cancel.className = withInput === null ? 'hidden' : '';
            overlay.className = '';
            if (withInput !== null) {
                input.focus();
            }
            function close(value) {
                overlay.className = 'hidden';
                ok.onclick = null;
                cancel.onclick = null;
                resolve(value);
            }
            ok.onclick = function () {
                close(withInput === null ? true : input.value);
            };
            cancel.onclick = function () {
                close(null);
            };
        });
    });
    dialogQueue = result;
    return result;
}

function showError(error) {
    return showDialog(error && error.message ? error.message : String(error), null, false);
}

/* Ресурсы прошивки: firmware/index.json перечисляет модули и их файлы, каждый файл лежит в
 * firmware/<модуль>/<файл>.json. */
function loadJson(path) {
    return sendRequest('GET', BASE_URL + '/' + path);
}

function installFirmwareResources() {
    return loadJson('firmware/index.json').then(function (index) {
        var resources = {'User-Agent': index.version};
        var loads = [];
        Object.keys(index.modules).forEach(function (module) {
            resources[module] = {};
            index.modules[module].forEach(function (file) {
                loads.push(loadJson('firmware/' + module + '/' + file + '.json').then(function (json) {
                    resources[module][file] = json;
                }));
            });
        });
        return Promise.all(loads).then(function () {
            return callService('/sinkerTransportBridge/installFirmwareResources', resources);
        });
    });
}

/* Команды сервера: сервер ждет ответа на каждую команду по порядку. */
function executeCommand(command) {
    var data = command.commandData;
    switch (command.commandId) {
        case 'showDbPassDialog':
            return showDialog('Введите пароль базы клиента ' + data.clientName, '', true).then(function (pass) {
                return pass === null ? null : {pass: pass};
            });
        case 'showExtAuthDialog':
            var types = String(data.otpTypes || '').split(/[,;]/);
            return showDialog('Введите одноразовый пароль', '', true).then(function (password) {
                if (password === null) {
                    return null;
                }
                return {password: password, method: types[0]};
            });
        case 'showUpdateConfirmDialog':
            return showDialog('Доступно обновление. Установить его? (да/нет)', 'да', false).then(function (answer) {
                return answer !== null && /^(да|yes|y|д)$/i.test(answer.trim());
            });
        case 'showSplashWorker':
            var splash = document.getElementById('splash');
            splash.textContent = data;
            splash.className = '';
            return Promise.resolve(null);
        case 'hideSplashWorker':
            document.getElementById('splash').className = 'hidden';
            return Promise.resolve(null);
        default:
            return Promise.resolve({error: 'Неизвестная команда ' + command.commandId});
    }
}

function pollCommands() {
    callService('/jsCommandProcessor/check').then(function (command) {
        if (!command) {
            return null;
        }
        return executeCommand(command).then(null, function (e) {
            return {error: e.message};
        }).then(function (result) {
            return callService('/jsCommandProcessor/result', {result: result});
        });
    }).then(function () {
        setTimeout(pollCommands, 500);
    }, function (e) {
        setStatus(e.message);
        setTimeout(pollCommands, 2000);
    });
}

/* Базы клиентов и подключение выбранной. */
function showClients() {
    return doRequest('GET_CLIENTS').then(function (response) {
        var list = document.getElementById('clients');
        list.innerHTML = '';
        (response.data || []).forEach(function (client) {
            var item = document.createElement('li');
            var button = document.createElement('button');
            button.type = 'button';
            // Наименование клиента база получает при первой синхронизации.
            button.textContent = client.NAME ? client.NAME + ' (' + client.ID + ')' : client.ID;
            button.onclick = function () {
                mountClient(client, '');
            };
            item.appendChild(button);
            list.appendChild(item);
        });
        if (!list.firstChild) {
            list.textContent = 'Базы клиентов не найдены';
        }
    });
}

function mountClient(client, password) {
    var name = client.NAME || client.ID;
    callService('/sinkerTransportBridge/mountClientDB/' + encodeURIComponent(client.ID), password)
        .then(function () {
            return callService('/sinkerTransportBridge/isClientDbMount');
        })
        .then(function (mounted) {
            document.getElementById('mounted').textContent = mounted
                ? 'Подключена база клиента ' + name : 'База клиента не подключена';
        }, function (e) {
            // Пустой пароль не подошел: спрашиваем пароль; отмена оставляет базу неподключенной.
            var text = (password ? e.message + '. ' : '') + 'Введите пароль базы клиента ' + name;
            showDialog(text, '', true).then(function (pass) {
                if (pass !== null) {
                    mountClient(client, pass);
                }
            });
        });
}

/* Вызов объекта Java, который встроенный движок (OfflineWebEngine) кладет в страницу: call дает
 * номер запроса, результат забирается по готовности (hasResult, затем getError или getData). */
function callBridge(bridge, method, params) {
    return new Promise(function (resolve, reject) {
        var id = bridge.call(method, params || null);
        (function poll() {
            if (!bridge.hasResult(id)) {
                setTimeout(poll, 100);
                return;
            }
            var error = bridge.getError(id);
            if (error) {
                reject(new Error(error.getMessage() || String(error)));
            } else {
                resolve(bridge.getData(id));
            }
        })();
    });
}

/* Запрос синхронизации с банком по ключу uid; ответ с ошибкой отклоняется с ее текстом. */
function syncRequest(uid, data) {
    return callService('/synchronizeTransportBridge/doRequest', {uid: uid, param: {}, data: data})
        .then(function (response) {
            if (response.type === 'error') {
                throw new Error(response.data);
            }
            return response.data;
        });
}

/* Сертификат сервера банка, если обмен идет по HTTPS: сервер сверяет узел со списком доверенных
 * узлов профиля; узел, которого в нем нет, страница предлагает пользователю и по согласию
 * добавляет в список. */
function checkBankCertificate() {
    return callService('/remote/checkHttpsCertificate', false).then(function (host) {
        if (!host) {
            return null;
        }
        return showDialog('Сертификат сервера банка ' + host + ' не удалось проверить. Доверять этому узлу? (да/нет)', 'да', false)
            .then(function (answer) {
                if (answer === null || !/^(да|yes|y|д)$/i.test(answer.trim())) {
                    throw new Error('Узлу ' + host + ' не доверяем: регистрация отменена');
                }
                return callService('/remote/trustCurrentHost', true);
            });
    });
}

/* Регистрация нового клиента или нового ключа клиента. Ключевую пару создает сервер в хранилище
 * ключей, открытом через __CryptoHelper__, поэтому регистрация есть только во встроенном движке. */
function showRegistration() {
    var available = typeof window.__CryptoHelper__ === 'object';
    var form = document.getElementById('registration');
    form.className = available ? '' : 'hidden';
    form.onsubmit = function (event) {
        event.preventDefault();
        register(form);
    };
    document.getElementById('registration-note').textContent = available ? ''
        : 'Регистрация нового клиента и нового ключа выполняется в окне встроенного движка (запуск '
            + 'OfflineWebEngineApp, см. README): только там у страницы есть хранилище ключей (__CryptoHelper__).';
}

function setRegistrationResult(text) {
    document.getElementById('registration-result').textContent = text;
}

function register(form) {
    var crypto = window.__CryptoHelper__;
    var data = {};
    Array.prototype.forEach.call(form.elements, function (field) {
        if (field.name) {
            data[field.name] = field.value;
        }
    });
    // Поля хранилища и ключа остаются на странице, в запрос к банку не идут.
    var key = {};
    ['kind', 'keystore', 'pin', 'alias', 'keyPassword'].forEach(function (name) {
        key[name] = data[name];
        delete data[name];
    });
    data.accounts = data.accounts.split('\n').filter(function (line) {
        return line.trim();
    }).map(function (line) {
        var parts = line.trim().split(/\s+/);
        return {bic: parts[0], number: parts[1]};
    });
    if (key.kind !== 'newClient') {
        // Без данных организации банк регистрирует только ключ владельца.
        data.generate_more = 'generate_more';
    }
    var card = {type: data.identityCard, other: data.identityCardOther, serial: data.series, number: data.number,
        issueDate: data.issueDate, issuer: data.issuer, subCode: data.codeSubdivision};
    Object.keys(card).forEach(function (name) {
        card[name] = card[name] || null;
    });
    var answer;
    setRegistrationResult('Регистрация...');
    return callService('/idCards/check', {idCard: card})
        .then(checkBankCertificate)
        .then(function () {
            return callBridge(crypto, 'createKeystore', [key.keystore]);
        })
        .then(function () {
            return callBridge(crypto, 'checkKeystoreFile', [key.keystore]);
        })
        .then(function (exists) {
            // Новый ключ добавляется в уже сохраненное хранилище.
            return exists && callBridge(crypto, 'getKeystorePathParams').then(function (params) {
                params = JSON.parse(params);
                return callBridge(crypto, 'loadKeystore', [params.protocol, params.path, key.pin, null]);
            });
        })
        .then(function () {
            return callBridge(crypto, 'getType');
        })
        .then(function (type) {
            data.cryptoType = type;
            return callBridge(crypto, 'completeStdGenerateSeed', [String(new Date().getTime())]);
        })
        .then(function (seed) {
            data.seed = seed;
            return key.kind === 'REG_KEY' ? syncRequest('REG_KEY', data) : callService('/remote/' + key.kind, data);
        })
        .then(function (response) {
            answer = response;
            // Ключ, который банк еще не привязал к клиенту, хранится без клиента и входит после привязки.
            return callBridge(crypto, 'storeGeneratedKey', [key.alias, String(answer.keyId),
                answer.systemId == null ? null : String(answer.systemId), answer.systemName, key.keyPassword]);
        })
        .then(function () {
            return callBridge(crypto, 'saveKeystore', [key.pin, null]);
        })
        .then(function () {
            setRegistrationResult('Зарегистрирован ключ ' + answer.keyId + (answer.systemId == null
                ? ', банк еще не привязал его к клиенту (вход после привязки)' : ' клиента ' + answer.systemName
                + ' (' + answer.systemId + ')') + '; ключ "' + key.alias + '" сохранен в хранилище ' + key.keystore);
            return showClients();
        })
        .then(null, function (e) {
            setRegistrationResult(e.message);
        });
}

/* Объект страницы для встроенного движка JavaFX (OfflineWebEngine): Java вызывает его функции
 * (JsOfflineBridge через WebEngineJsCaller) и ждет результата, если функция вернула Promise. */
var offline = {
    bridge: {
        jsBridge: {
            getResource: function (module, file) {
                return loadJson('firmware/' + module + '/' + file + '.json');
            },
            showDbPassDialog: function (clientId, clientName) {
                return executeCommand({commandId: 'showDbPassDialog', commandData: {clientId: clientId, clientName: clientName}});
            },
            showExtAuthDialog: function (sessionId, otpTypes, props) {
                return executeCommand({commandId: 'showExtAuthDialog', commandData: {sessionId: sessionId, otpTypes: otpTypes, props: JSON.parse(props)}});
            },
            showUpdateConfirmDialog: function () {
                return executeCommand({commandId: 'showUpdateConfirmDialog'});
            },
            showSplashWorker: function (text) {
                return executeCommand({commandId: 'showSplashWorker', commandData: text});
            },
            hideSplashWorker: function () {
                return executeCommand({commandId: 'hideSplashWorker'});
            }
        }
    }
};

/* Запуск один раз: сервер дописывает вызов в конец файла, встроенный движок вызывает его после
 * загрузки страницы. */
var applicationStarted = false;

function startApplication() {
    // Встроенный движок вызывает функцию еще раз, уже положив свои объекты в страницу.
    showRegistration();
    if (applicationStarted) {
        return;
    }
    applicationStarted = true;
    pollCommands();
    installFirmwareResources()
        .then(showClients)
        .then(function () {
            setStatus('Офлайн-Банк готов к работе');
        }, function (e) {
            setStatus(e.message);
            showError(e);
        });
}
