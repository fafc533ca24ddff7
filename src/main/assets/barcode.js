// The app calls setDisplayInfo({card_num, barcode_num, expire}) when the page has loaded,
// then may click the first .c-barcode-button to show the barcode.
var info = {};
function text(id, value) {
  var el = document.getElementById(id);
  if (el) { el.textContent = (value === undefined || value === null || value === '') ? '-' : String(value); }
}
function setDisplayInfo(obj) {
  if (typeof obj === 'string') { try { obj = JSON.parse(obj); } catch (e) { obj = {}; } }
  info = obj || {};
  text('card-num', info.card_num);
  text('barcode-num', info.barcode_num);
  text('expire', info.expire);
}
// A plain stand-in for a barcode: one bar per digit, its width taken from the digit.
function drawBars(value) {
  var bars = document.getElementById('bars');
  bars.innerHTML = '';
  var s = String(value || '');
  for (var i = 0; i < s.length; i++) {
    var d = s.charCodeAt(i) % 4 + 1;
    var bar = document.createElement('span');
    bar.style.width = d + 'px';
    bar.style.marginRight = (5 - d) + 'px';
    bars.appendChild(bar);
  }
}
function showBarcode() {
  drawBars(info.barcode_num);
  text('barcode-digits', info.barcode_num);
  document.getElementById('barcode').style.display = 'block';
  return false;
}
