'use strict';
// Stand-in for the app's Parse backend (users): configuration of the real parse-server 9
// on a local PostgreSQL, for the Parse Android SDK 1.17.3 the app uses. stubs/start runs
// node_modules/parse-server/bin/parse-server config.js with stubs/.run/parse as working directory.
// Uploaded files, mail and logs go under stubs/.run/parse (git-ignored; or PARSE_DATA_DIR).
const path = require('path');
const env = process.env;
const here = __dirname;
const port = Number(env.PORT || 1337);
const mod = name => path.join(here, 'adapters', name);

// Run-time data dir; stubs/start also makes it the working directory, where the filesystem
// files adapter writes ./files and parse-server its first ./logs.
const dataDir = env.PARSE_DATA_DIR || path.join(here, '..', '.run', 'parse');

module.exports = {
  appId: 'melrano-ar',
  masterKey: env.PARSE_MASTER_KEY || 'melrano-ar-master-key',
  maintenanceKey: env.PARSE_MAINTENANCE_KEY || 'melrano-ar-maintenance-key',
  appName: 'melrano-ar',

  databaseURI: env.DATABASE_URI || 'postgres://parse:parsepass@127.0.0.1:5433/parse',
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  serverURL: `http://localhost:${port}/parse`,
  publicServerURL: `http://localhost:${port}/parse`,

  // Local disk instead of the default GridFS (which needs MongoDB).
  filesAdapter: { module: '@parse/fs-files-adapter', options: { filesSubDirectory: '' } },

  // Every mail (password reset) is written as a JSON file into <dataDir>/mail.
  emailAdapter: { module: mod('file-mail-adapter.js'), options: { dir: path.join(dataDir, 'mail') } },
  verifyUserEmails: false,

  // Google, VK and Facebook sign-in servers cannot be reached here: stand-in checks that
  // accept authData with a non-empty id and token ("bad" is rejected, to test the failure path).
  auth: {
    google: { module: mod('auth-google.js'), options: { rejectTokens: ['bad'] } },
    vkontakte: { module: mod('auth-vkontakte.js'), options: { rejectTokens: ['bad'] } },
    facebook: { module: mod('auth-facebook.js'), options: { rejectTokens: ['bad'] } },
  },

  // An unknown e-mail on /requestPasswordReset is an error (101), which the middleware
  // turns into the 205 EMAIL_NOT_FOUND the app checks.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  middleware: require(mod('legacy-reset-205.js')),

  logsFolder: path.join(dataDir, 'logs'),
  logLevel: env.PARSE_LOG_LEVEL || 'info',
};
