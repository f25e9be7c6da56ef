// Seeds the podcasts the app reads from Parse: "Podcast" rows in the current and the previous
// month, each with 2-3 "Chunks" whose audioFile is a short generated WAV tone. Idempotent: the
// old chunk files are deleted and both classes purged first. Uses the master key over REST.
const config = require('./config.json');

const HEADERS = {
  'X-Parse-Application-Id': config.appId,
  'X-Parse-Master-Key': config.masterKey,
};

async function call(method, path, body, contentType) {
  const headers = Object.assign({}, HEADERS);
  if (body !== undefined) headers['Content-Type'] = contentType || 'application/json';
  const res = await fetch(config.serverURL + path, {
    method,
    headers,
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json().catch(() => ({}));
  if (!res.ok) throw new Error(method + ' ' + path + ': ' + res.status + ' ' + JSON.stringify(json));
  return json;
}

// 8 kHz, 8-bit mono PCM sine tone with a 44-byte RIFF/WAVE header.
function wav(seconds, frequency) {
  const rate = 8000;
  const samples = rate * seconds;
  const buf = Buffer.alloc(44 + samples);
  buf.write('RIFF', 0);
  buf.writeUInt32LE(36 + samples, 4);
  buf.write('WAVEfmt ', 8);
  buf.writeUInt32LE(16, 16);
  buf.writeUInt16LE(1, 20); // PCM
  buf.writeUInt16LE(1, 22); // mono
  buf.writeUInt32LE(rate, 24);
  buf.writeUInt32LE(rate, 28); // bytes per second
  buf.writeUInt16LE(1, 32); // block align
  buf.writeUInt16LE(8, 34); // bits per sample
  buf.write('data', 36);
  buf.writeUInt32LE(samples, 40);
  for (let i = 0; i < samples; i++) {
    buf[44 + i] = Math.round(128 + 60 * Math.sin((2 * Math.PI * frequency * i) / rate));
  }
  return buf;
}

// A day of this month (monthOffset 0) or of the one before (-1), at 12:00 UTC, clamped to the month.
function day(monthOffset, dayOfMonth) {
  const now = new Date();
  const year = now.getUTCFullYear();
  const month = now.getUTCMonth() + monthOffset;
  const last = new Date(Date.UTC(year, month + 1, 0)).getUTCDate();
  return new Date(Date.UTC(year, month, Math.min(dayOfMonth, last), 12));
}

const PODCASTS = [
  // [monthOffset, day, isPremium, chunk durations in seconds]. A download writes chunk i at
  // i * (first chunk's size), so every chunk but the last lasts as long as the first. Tens of
  // seconds, so the player's own clock (real time) does not end one while a test drives it. Last
  // month's 21st lies more than a week before this month, and its 26th less.
  [0, 3, false, [20, 10]],
  [0, 8, true, [10, 10, 20]],
  [0, 12, false, [20, 20]],
  [0, 20, true, [10, 10, 20]],
  [-1, 5, false, [10, 20]],
  [-1, 14, true, [10, 10, 20]],
  [-1, 21, false, [10, 10]],
  [-1, 26, false, [20, 20, 10]],
];

async function main() {
  const old = await call('GET', '/classes/Chunks?limit=1000&keys=audioFile');
  for (const chunk of old.results) {
    if (chunk.audioFile) await call('DELETE', '/files/' + chunk.audioFile.name).catch(() => {});
  }
  for (const className of ['Chunks', 'Podcast']) {
    await call('DELETE', '/purge/' + className).catch(() => {});
  }

  let tone = 0;
  for (const [monthOffset, dayOfMonth, isPremium, durations] of PODCASTS) {
    const date = day(monthOffset, dayOfMonth);
    const stamp = date.toISOString().slice(0, 10);
    const files = [];
    for (let i = 0; i < durations.length; i++) {
      const data = wav(durations[i], 330 + 110 * (tone++ % 6));
      const file = await call('POST', '/files/podcast-' + stamp + '-' + (i + 1) + '.wav', data, 'audio/wav');
      files.push({ name: file.name, size: data.length });
    }
    const podcast = await call('POST', '/classes/Podcast', {
      title: 'Podcast ' + stamp,
      isPremium,
      duration: durations.reduce((a, b) => a + b, 0),
      size: files.reduce((a, f) => a + f.size, 0),
      fechaPodcast: { __type: 'Date', iso: date.toISOString() },
      createdAT: { __type: 'Date', iso: date.toISOString() },
    });
    // last chunk first, so only the app's ordering by position plays them in order
    for (let i = durations.length - 1; i >= 0; i--) {
      await call('POST', '/classes/Chunks', {
        podcast: { __type: 'Pointer', className: 'Podcast', objectId: podcast.objectId },
        position: i + 1,
        duration: durations[i],
        audioFile: { __type: 'File', name: files[i].name },
      });
    }
    console.log('seeded Podcast', podcast.objectId, stamp, isPremium ? 'premium' : 'free', durations.join('+') + ' s');
  }
}

main().catch((e) => {
  console.error(e.message);
  process.exit(1);
});
